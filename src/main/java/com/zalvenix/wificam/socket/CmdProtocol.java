package com.zalvenix.wificam.socket;

/**
 * The commands the camera takes on its command link. Each call sends one command and returns;
 * the camera answers through the link's EventListener.
 */
public interface CmdProtocol {

    // Announces the data link: its type and the phone's address
    void connect(String type, String clientIp);

    /**
     * Sends any command by name, with a number or a text as its param.
     */
    void sendCommandWithInt(String cmd, int param);

    void sendCommandWithString(String cmd, String param);

    void startStream();

    void stopStream();

    void getStatus();

    void requestInfo();

    void requestUpdate();

    void getFile(String name);

    void deleteFile(String name);

    // Announces an upload; its bytes follow on the data link
    void putFile(String remoteName, String md5, long length);

    void takePhoto();

    void startRecording();

    void stopRecording();

    /**
     * The mode names are whatever the camera accepts; they are sent as given.
     */
    void setMode(String type);

    void setFormat(String type);

    void pauseStream();

    void resumeStream();

    void renameFile(String name);

    void clearFiles();

    /**
     * Sent once the bytes announced by putFile have gone over the data link.
     */
    void finishPut(String localPath, int bytesSent);
}
