/*
 * No-op listener for archived file-transfer queries. onResult passes a list and a complete flag;
 * onError passes a code and a message.
 */
package com.quaroro.acisionsdk.messaging;

import java.util.List;

public class MessagingGetArchivedFileTransfersCallbacks {
    public void onResult(Messaging messaging, List<MessagingReceivedArchivedFileTransfer> fileTransfers, boolean complete) { }
    public void onError(Messaging messaging, String errCode, String errMsg) { };
}
