package com.eldavex.boot.rabbit.entity;

/**
 * An SMS message, sent as JSON through the SMS exchange and returned by /sms/send.
 */
public class SmsMessage {

    private String priority;

    private String content;

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "SmsMessage{priority='" + priority + "', content='" + content + "'}";
    }
}
