/*
 * Pairs a message with a task record; either may be null.
 */
package cn.zentetra.vod.bean;

public class AiConversationSendResult {
    public AiConversationMessageBean message;
    public AiTaskBean task;
}
