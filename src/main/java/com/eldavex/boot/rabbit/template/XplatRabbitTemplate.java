package com.eldavex.boot.rabbit.template;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.support.CorrelationData;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Logs publisher confirms and returned messages for the wrapped RabbitTemplate.
 */
public class XplatRabbitTemplate implements RabbitTemplate.ConfirmCallback, RabbitTemplate.ReturnCallback {

    public static final Logger logger = LoggerFactory.getLogger(XplatRabbitTemplate.class);

    @Autowired
    private RabbitTemplate rabbitTemplate;

    public RabbitTemplate getRabbitTemplate() {
        return rabbitTemplate;
    }

    public void setRabbitTemplate(RabbitTemplate rabbitTemplate) {
        this.rabbitTemplate = rabbitTemplate;
    }

    /**
     * A RabbitTemplate accepts only one ConfirmCallback. Another component that registers its own
     * on the same template conflicts with this one.
     */
    @PostConstruct
    public void init() {
        rabbitTemplate.setConfirmCallback(this);
        rabbitTemplate.setReturnCallback(this);
    }

    /**
     * Called only when publisher confirms are enabled on the connection factory. ack=false means
     * the broker did not take the message.
     */
    @Override
    public void confirm(CorrelationData correlationData, boolean ack, String cause) {

        if (ack) {
            logger.info("send message success, correlationData = " + correlationData);
        } else {
            logger.info("send message failed, cause " + cause);
        }

    }

    /**
     * Called for unroutable messages only when the send is mandatory and returns are enabled.
     */
    @Override
    public void returnedMessage(Message message, int replyCode, String replyText, String exchange, String routingKey) {

        logger.info(String.format("send message failed, replyCode=%s replyText=%s exchange=%s routingKey=%s", replyCode, replyText, exchange, routingKey));

    }

    public void send(String exchange, final Object object) {
        rabbitTemplate.convertAndSend(exchange, "", object);
    }

    public void send(String exchange, String routingKey, final Object object) {
        rabbitTemplate.convertAndSend(exchange, routingKey, object);
    }

    //在事务中时，等事务提交后再发送
    public void sendWithTransactionAware(final String exchange, final Object object) {

        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            // If the transaction rolls back, afterCommit never runs and the message is never sent.
            // If the send itself fails after commit, the committed work is not undone.
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                @Override
                public void afterCommit() {
                    logger.info("transaction is commit, send it");
                    send(exchange, object);
                }
            });
        } else {
            logger.info("not in transaction, send it");
            send(exchange, object);
        }
    }

    /**
     * Same as the two-argument form, but with an explicit routing key.
     */
    public void sendWithTransactionAware(final String exchange, final String routingKey, final Object object) {

        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                @Override
                public void afterCommit() {
                    logger.info("transaction is commit, send it");
                    send(exchange, routingKey, object);
                }
            });
        } else {
            logger.info("not in transaction, send it");
            send(exchange, routingKey, object);
        }
    }
}
