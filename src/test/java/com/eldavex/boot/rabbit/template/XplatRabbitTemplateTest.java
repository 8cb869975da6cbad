/*
 * Tests XplatRabbitTemplate's send overloads and its transaction-aware sends. It reads each
 * message back through the underlying RabbitTemplate, which converts it to an SmsMessage. The
 * transactional test wraps the sends in a TransactionTemplate whose manager does nothing, so only
 * transaction synchronization decides when a send happens. Sends go out after commit and are
 * discarded on rollback. Outside a transaction, the transaction-aware send goes out at once.
 */
package com.eldavex.boot.rabbit.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.eldavex.boot.rabbit.entity.SmsMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.TransactionTemplate;

@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles({"test", "topology"})
public class XplatRabbitTemplateTest {

    @Autowired
    private XplatRabbitTemplate xplatRabbitTemplate;

    @Test
    public void sendsToTheNamedExchangeWithAndWithoutRoutingKey() {
        // This overload passes no routing key, which a fanout exchange does not need.
        xplatRabbitTemplate.send("it_fanout", sms("fanout"));
        assertReceived("it_fanout_q", "fanout");
        xplatRabbitTemplate.send("it_direct", "k", sms("direct"));
        assertReceived("it_direct_q", "direct");
        // With no transaction active, the message arrives straight away.
        xplatRabbitTemplate.sendWithTransactionAware("it_fanout", sms("no transaction"));
        assertReceived("it_fanout_q", "no transaction");
    }

    @Test
    public void sendsAfterCommitAndNothingOnRollback() {
        // A transaction with no resource of its own: only its synchronizations run.
        TransactionTemplate transaction = new TransactionTemplate(new AbstractPlatformTransactionManager() {
            @Override
            protected Object doGetTransaction() {
                // Returns a new object on each call. isExistingTransaction is not overridden, so
                // each execute starts a new transaction.
                return new Object();
            }

            @Override
            protected void doBegin(Object transaction, TransactionDefinition definition) {
            }

            @Override
            protected void doCommit(DefaultTransactionStatus status) {
            }

            @Override
            protected void doRollback(DefaultTransactionStatus status) {
            }
        });
        transaction.execute(status -> {
            xplatRabbitTemplate.sendWithTransactionAware("it_direct", "k", sms("committed"));
            xplatRabbitTemplate.sendWithTransactionAware("it_fanout", sms("committed too"));
            // Still inside the callback, before commit, so the deferred send has not reached the
            // queue yet.
            assertNull(xplatRabbitTemplate.getRabbitTemplate().receive("it_direct_q", 500));
            return null;
        });
        // execute has committed by now, so both deferred messages have been sent.
        assertReceived("it_direct_q", "committed");
        assertReceived("it_fanout_q", "committed too");

        transaction.execute(status -> {
            xplatRabbitTemplate.sendWithTransactionAware("it_direct", "k", sms("rolled back"));
            // Makes execute roll back instead of committing, so the pending send never happens.
            status.setRollbackOnly();
            return null;
        });
        // Waits a full second to give any late send time to arrive before asserting the queue is
        // empty.
        assertNull(xplatRabbitTemplate.getRabbitTemplate().receive("it_direct_q", 1000));
    }

    private static SmsMessage sms(String content) {
        // Every helper message has priority p1, and only the content differs, so the content tells
        // the messages apart.
        SmsMessage message = new SmsMessage();
        message.setPriority("p1");
        message.setContent(content);
        return message;
    }

    private void assertReceived(String queue, String content) {
        // Waits up to 5000 ms. On timeout the null result makes getContent throw. The cast relies
        // on the converter turning the JSON back into an SmsMessage.
        Object received = xplatRabbitTemplate.getRabbitTemplate().receiveAndConvert(queue, 5000);
        assertEquals(content, ((SmsMessage) received).getContent());
    }
}
