package com.quaroro.acisionsdk.messaging.impl;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.quaroro.acisionsdk.messaging.Messaging;
import com.quaroro.acisionsdk.messaging.MessagingFileDownloadCallbacks;
import com.quaroro.acisionsdk.messaging.MessagingReceivedFileDetails;

import java.io.File;

/**
 * Contains the details of a received file and exposes an interface to download the file.
 * */
public class MessagingReceivedFileDetailsImpl implements MessagingReceivedFileDetails {

    private static final String TAG = "ASDK-MsgRxFileDetails";

    private final String serverId;
    private final String from;
    private final String to;
    private final String contentType;
    private final String contentDisposition;
    private final String fileName;
    /**
     * Boxed so an unknown size can be null. For the same reason it is parcelled with writeValue
     * rather than writeInt.
     */
    private final Integer fileSize;
    private final String message;
    private final String subject;

    /**
     * Package-private, so instances come only from the impl package or from unparcelling.
     */
    MessagingReceivedFileDetailsImpl(String serverId, String from, String to, String contentType, String contentDisposition, String filename, Integer fileSize, String message, String subject) {
        this.serverId = serverId;
        this.from = from;
        this.to = to;
        this.contentType = contentType;
        this.contentDisposition = contentDisposition;
        this.fileName = filename;
        this.fileSize = fileSize;
        this.message = message;
        this.subject = subject;
    }

    /**
     * The sender of the file.
     *
     * @return Address of the sender.
     */
    public String getFrom(){
        return from;
    }

    /**
     * The address of the intended recipient of the file.
     *
     * @return The receiver of the file.
     */
    public String getTo(){
        return to;
    }
    
    
    /**
     * The id of the file on the server.
     *
     * @return The id.
     */
    String getServerId(){
        // Not public: only the impl package reads the server id, after this object is handed back
        // to MessagingImpl.
        return serverId;
    }

    /**
     * The MIME type of the file.
     *
     * @return The content type.
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * The content-disposition of the received file.
     *
     * @return Content disposition.
     */
    public String getContentDisposition(){
        return contentDisposition;
    }

    /**
     * The name of the file.
     *
     * @return The filename.
     */
    public String getFileName(){
        return fileName;
    }

    /**
     * The size of the file.
     *
     * @return The size.
     */
    public Integer getFileSize(){
        return fileSize;
    }

    /**
     * An optional message received from the sender of the file.
     *
     * @return The message.
     */
    public String getMessage() { return message; }

    /**
     * An optional subject received from the sender of the file.
     *
     * @return The subject.
     */
    public String getSubject() { return subject; }

    /**
     * Reject the invitation to download the file.
     *
     * @param messaging The {@link Messaging} object to be used.
     */
    public void reject(final Messaging messaging) {
        Log.d(TAG, "File refused");
        // The cast requires the MessagingImpl implementation. Any other Messaging throws
        // ClassCastException.
        MessagingImpl m = (MessagingImpl)messaging;
        // Rejecting reuses acceptFile with accept set to false. No callbacks or target file are
        // needed, so both are null.
        m.acceptFile(this, false, null, null);
    }

    /**
     * Accept the file invitation and download the file.
     *
     * @param messaging The {@link Messaging} object to be used.
     * @param location The directory to download to; the file keeps its offered name there.
     * @param callbacks A {@link MessagingFileDownloadCallbacks} object that is notified about the download.
     **/
    public void accept(final Messaging messaging, final File location, final MessagingFileDownloadCallbacks callbacks) {
        Log.d(TAG, "File accepted");
        // Same cast requirement as reject: only a MessagingImpl is accepted.
        MessagingImpl m = (MessagingImpl)messaging;
        m.acceptFile(this, true, callbacks, new File(location, getFileName()));
    }

    /**
    * Aborts a file download.
    * 
    * @param messaging The {@link Messaging} object to be used.
     **/
    public void abort(final Messaging messaging) { 
    	// Same cast requirement as reject and accept.
    	MessagingImpl m = (MessagingImpl)messaging;
        m.abortReceivingFile(this);
    }


    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the parcel format and must match the private Parcel constructor field for
        // field. The order is serverId, from, to, contentType, contentDisposition, fileName,
        // fileSize, message, subject.
        dest.writeString(this.serverId);
        dest.writeString(this.from);
        dest.writeString(this.to);
        dest.writeString(this.contentType);
        dest.writeString(this.contentDisposition);
        dest.writeString(this.fileName);
        // writeValue records a type tag with the value, so a null size survives the round trip.
        dest.writeValue(this.fileSize);
        dest.writeString(this.message);
        dest.writeString(this.subject);
    }

    /**
     * Must read in exactly the order writeToParcel writes. One shifted read misassigns every field
     * after it.
     */
    private MessagingReceivedFileDetailsImpl(Parcel in) {
        this.serverId = in.readString();
        this.from = in.readString();
        this.to = in.readString();
        this.contentType = in.readString();
        this.contentDisposition = in.readString();
        this.fileName = in.readString();
        // readValue returns the boxed size, or null when null was written, matching writeValue.
        this.fileSize = (Integer) in.readValue(Integer.class.getClassLoader());
        this.message = in.readString();
        this.subject = in.readString();
    }

    /**
     * Android unparcels this class only through a public static field named CREATOR, so the name
     * must not change.
     */
    public static final Parcelable.Creator<MessagingReceivedFileDetailsImpl> CREATOR = new Parcelable.Creator<MessagingReceivedFileDetailsImpl>() {
        public MessagingReceivedFileDetailsImpl createFromParcel(Parcel source) {
            return new MessagingReceivedFileDetailsImpl(source);
        }

        public MessagingReceivedFileDetailsImpl[] newArray(int size) {
            return new MessagingReceivedFileDetailsImpl[size];
        }
    };
}
