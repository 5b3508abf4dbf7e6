package com.quaroro.acisionsdk.messaging.groupchat;

import com.quaroro.acisionsdk.messaging.MessagingOptions.DeliveryModes;

/**
 * Per-message options for a chat room message. A null field is unset: the sender is then the
 * primary address, the delivery modes those of Messaging.setOptions, and no ttl or content type
 * is sent.
 */
public class GroupChatMessageSendOptions {
    private String from;
    private DeliveryModes[] deliveryModes;
    private Integer ttl;
    private String contentType;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public DeliveryModes[] getDeliveryModes() {
        return deliveryModes;
    }

    public void setDeliveryModes(DeliveryModes[] deliveryModes) {
        this.deliveryModes = deliveryModes;
    }

    public Integer getTTL() {
        return ttl;
    }

    public void setTTL(Integer ttl) {
        this.ttl = ttl;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
