package com.dorvafen.stub;

/**
 * SKELETON, to be written: a part of the stand-in terminal.
 */
public class CardReader {
    private final TerminalStub terminal;

    CardReader(TerminalStub terminal) {
        this.terminal = terminal;
    }

    byte[] handle(int cmd, TerminalStub.Body req) {
        return TerminalStub.error(TerminalStub.ERR_UNKNOWN_COMMAND);
    }
}
