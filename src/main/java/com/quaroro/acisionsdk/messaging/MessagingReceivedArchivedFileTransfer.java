/*
 * Immutable record of one archived file transfer, delivered in lists to
 * MessagingGetArchivedFileTransfersCallbacks.onResult. It implements Parcelable so it can be
 * passed between Android components. writeToParcel writes the fields in a fixed order, and the
 * private Parcel constructor, reached through CREATOR, reads them back in that same order. Content
 * type and disposition travel through the parcel like the other fields.
 */
package com.quaroro.acisionsdk.messaging;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class MessagingReceivedArchivedFileTransfer implements Parcelable {
    private String ftId;
    private String from;
    private String to;
    private String fileName;
    private int fileSize;
    private String contentType;
    private String contentDisposition;
    private String status;
    private Date timestamp;

    /**
     * Note that to comes before from in this parameter list. The timestamp is in milliseconds
     * since the epoch and is wrapped in a Date.
     */
    public MessagingReceivedArchivedFileTransfer(String ftId, String to, String from, String fileName, int fileSize, String contentType, String contentDisposition, String status, long timestamp) {
        this.ftId = ftId;
        this.to = to;
        this.from = from;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.contentType = contentType;
        this.contentDisposition = contentDisposition;
        this.status = status;
        // Every constructor creates this Date, so timestamp is never null and writeToParcel can
        // call getTime on it without a check.
        this.timestamp = new Date(timestamp);
    }

    public String getFtId() { return ftId; }
    public String getFrom(){ return from; }
    public String getTo() { return to; }
    public String getFileName() { return fileName; }
    public int getFileSize() { return fileSize; }
    public String getStatus() { return status; }
    public Date getTimestamp() { return timestamp; }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Any mismatch shifts every
     * later read, for example reading fileSize where a string was written.
     */
    private MessagingReceivedArchivedFileTransfer(Parcel in) {
        this.ftId = in.readString();
        this.to = in.readString();
        this.from = in.readString();
        this.fileName = in.readString();
        this.fileSize = in.readInt();
        this.contentType = in.readString();
        this.contentDisposition = in.readString();
        this.status = in.readString();
        this.timestamp = new Date(in.readLong());
    }
    
	@Override
	public int describeContents()  { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    // Any field added here must also be read at the same position in the Parcel constructor.
	    dest.writeString(this.ftId);
	    dest.writeString(this.to);
	    dest.writeString(this.from);
	    dest.writeString(this.fileName);
	    dest.writeInt(this.fileSize);
	    dest.writeString(this.contentType);
	    dest.writeString(this.contentDisposition);
	    dest.writeString(this.status);
	    // The Date is sent as its millisecond value and rebuilt with new Date on read.
	    dest.writeLong(this.timestamp.getTime());
	}
	
    /**
     * Android finds this static field by name when unparcelling; newArray supports reading typed
     * arrays.
     */
    public static final Parcelable.Creator<MessagingReceivedArchivedFileTransfer> CREATOR
            = new Parcelable.Creator<MessagingReceivedArchivedFileTransfer>() {
        public MessagingReceivedArchivedFileTransfer createFromParcel(Parcel in) {
            return new MessagingReceivedArchivedFileTransfer(in);
        }

        public MessagingReceivedArchivedFileTransfer[] newArray(int size) {
            return new MessagingReceivedArchivedFileTransfer[size];
        }
    };

}
