package com.dorvafen.stub;

/**
 * SKELETON, to be written: a part of the stand-in terminal.
 */
public class PinPad {
    private final TerminalStub terminal;

    PinPad(TerminalStub terminal) {
        this.terminal = terminal;
    }

    byte[] handle(int cmd, TerminalStub.Body req) {
        return TerminalStub.error(TerminalStub.ERR_UNKNOWN_COMMAND);
    }
}
