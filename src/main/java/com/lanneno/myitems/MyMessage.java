/*
 * Holds one chat message's text, time, attached file details, image address and two display flags,
 * as plain getters and setters with no checks.
 */
package com.lanneno.myitems;

/**
 * One row of a chat: a text ("msg"), an image ("img") or a document ("doc"), sent by this user
 * (purple) or received (grey).
 */
public class MyMessage {

    /**
     * Any of these can stay null: the empty constructor sets none, and the full one stores
     * whatever it is given, including null.
     */
    private String message, timeStamp, fileName, fileType, imgUrl, filePath;
    private boolean msgIsPurple, shouldShowPic;

    public MyMessage() {
    }

    /**
     * Arguments are taken in field order, so callers must keep the four file strings in the order
     * name, type, image URL, path; swapping two strings still compiles.
     */
    public MyMessage(String message, String timeStamp, String fileName, String fileType,
                     String imgUrl, String filePath, boolean msgIsPurple, boolean shouldShowPic) {
        this.message = message;
        this.timeStamp = timeStamp;
        this.fileName = fileName;
        this.fileType = fileType;
        this.imgUrl = imgUrl;
        this.filePath = filePath;
        this.msgIsPurple = msgIsPurple;
        this.shouldShowPic = shouldShowPic;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    /**
     * The setter name differs in case from getTimeStamp; both use the timeStamp field.
     */
    public void setTimestamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFiletype() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImageUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isMsgIsPurple() {
        return msgIsPurple;
    }

    public void setMsgIsPurple(boolean msgIsPurple) {
        this.msgIsPurple = msgIsPurple;
    }

    public boolean shouldShowPic() {
        return shouldShowPic;
    }

    public void setShouldShowPic(boolean shouldShowPic) {
        this.shouldShowPic = shouldShowPic;
    }

    /**
     * A received document can always be downloaded (again).
     */
    public boolean isTouchable() {
        // Constant true: no field is consulted, so every message, including text and images,
        // reports itself touchable.
        return true;
    }
}
