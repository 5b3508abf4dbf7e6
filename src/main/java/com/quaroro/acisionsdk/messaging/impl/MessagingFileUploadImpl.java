package com.quaroro.acisionsdk.messaging.impl;

import com.quaroro.acisionsdk.messaging.MessagingFileUpload;

/**
 * Defines a block of abstract information and methods that can be used to upload files.
 * */
public class MessagingFileUploadImpl implements MessagingFileUpload {

    private final MessagingImpl messaging;
    /**
     * Accessed only within the package. It stays null until setServerId is called.
     */
    private String serverId;
    
    void setServerId(String id){
    	serverId = id;
    }
    String getServerId(){
    	return serverId;
    }

    /**
     * Package-private, so uploads are created only inside the impl package, each bound to one
     * MessagingImpl.
     */
    MessagingFileUploadImpl(MessagingImpl messaging) {
        this.messaging = messaging;
    }

    /**
     * Aborts a file upload.
     */
    public void abort() { messaging.abortSendingFile(this);};


}
