package com.galdano.sdk.models;

/**
 * A message to another Xplayer; messageService picks how the server delivers it.
 */
public class Message {
    private String targetXplayerIdentifier;
    private String title;
    private String text;
    private int messageService;

    public Message(String targetXplayerIdentifier, String title, String text, int messageService) {
        this.targetXplayerIdentifier = targetXplayerIdentifier;
        this.title = title;
        this.text = text;
        this.messageService = messageService;
    }
}
