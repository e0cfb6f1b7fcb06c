/*
 * Answer to waitingCard: the card reply's TLV results as a map.
 */
package com.dorvafen.callback;

import java.util.Map;

public interface WaitingCardCallback {
    void onSuccess(Map<String, String> cardData);

    void onFail(int code, String message);
}
