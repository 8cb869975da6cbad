package com.eldavex.boot.rabbit.service;

import com.eldavex.boot.rabbit.constants.XplatMqConstants;
import com.eldavex.boot.rabbit.entity.SmsMessage;
import com.eldavex.boot.rabbit.template.XplatRabbitTemplate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.RabbitHandler;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Service;

@Service
public class SmsService {

    private static final Logger logger = LoggerFactory.getLogger(SmsService.class);

    @Autowired
    private XplatRabbitTemplate xplatRabbitTemplate;


    /**
     * Each listener consumes one queue by name and only logs what it receives.
     */
    @RabbitListener(queues = XplatMqConstants.SMS_QUEUE_1)
    @RabbitHandler
    public void handleSmsMessage1(@Payload SmsMessage message) {
        logger.info("receive message from queue1：" + message.toString());
    }

    @RabbitListener(queues = XplatMqConstants.SMS_QUEUE_2)
    @RabbitHandler
    public void handleSmsMessage2(@Payload SmsMessage message) {
        logger.info("receive message from queue2：" + message.toString());
    }

    /**
     * Builds the routing key from priority. For example, "p1" gives "xplat.route.p1." with a
     * trailing dot. Inside a transaction the send waits for commit.
     */
    public SmsMessage sendSms(String priority, String content) {
        SmsMessage smsMessage = new SmsMessage();
        smsMessage.setPriority(priority);
        smsMessage.setContent(content);

        String routingKey = "xplat.route." + priority + ".";
        xplatRabbitTemplate.sendWithTransactionAware(XplatMqConstants.SMS_EXCHANGE, routingKey, smsMessage);

        return smsMessage;
    }


}
