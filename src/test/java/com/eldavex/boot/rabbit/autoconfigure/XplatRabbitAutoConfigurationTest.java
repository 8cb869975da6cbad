/*
 * Boots the application on a random port with the test and topology profiles, and expects the it_
 * exchanges and queues to exist in that context. Through the autowired RabbitTemplate it sends to
 * each kind of exchange and reads the bound queue back. It also checks that messages matching no
 * binding are dropped. A second test starts its own context with a bogus exchange type and expects
 * start-up to throw a BeanCreationException.
 */
package com.eldavex.boot.rabbit.autoconfigure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldavex.boot.rabbit.RabbitMQApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles({"test", "topology"})
public class XplatRabbitAutoConfigurationTest {

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Test
    public void declaresEachExchangeTypeAndBindsItsQueue() {
        // A direct exchange delivers only on an exact key, here the binding key k.
        assertRouted("it_direct", "k", null, "it_direct_q");
        // A topic exchange matches the routing key it.any against its binding pattern.
        assertRouted("it_topic", "it.any", null, "it_topic_q");
        // A fanout exchange ignores the routing key, so the key other still reaches its queue.
        assertRouted("it_fanout", "other", null, "it_fanout_q");
        // A headers exchange ignores the empty routing key and matches on the kind header being
        // sms.
        assertRouted("it_headers", "", "sms", "it_headers_q");

        // The key other does not equal the binding key k, so nothing is routed. This header-less
        // send has no kind header at all.
        rabbitTemplate.convertAndSend("it_direct", "other", "unbound key");
        rabbitTemplate.convertAndSend("it_headers", "", "no header");
        // A null result after waiting 500 ms means neither dropped message was queued.
        assertNull(rabbitTemplate.receive("it_direct_q", 500));
        assertNull(rabbitTemplate.receive("it_headers_q", 500));
    }

    private void assertRouted(String exchange, String routingKey, String kind, String queue) {
        // Sends the exchange name as the payload, so the body shows which exchange delivered it.
        rabbitTemplate.convertAndSend(exchange, routingKey, exchange, message -> {
            message.getMessageProperties().setHeader("kind", kind);
            return message;
        });
        // Waits up to 5000 ms. On timeout received is null and getBody throws, which fails the
        // test.
        Message received = rabbitTemplate.receive(queue, 5000);
        // The converter writes the String as a JSON string, so it_direct arrives with its quotes,
        // as "it_direct" in JSON.
        assertEquals("\"" + exchange + "\"", new String(received.getBody()));
    }

    @Test
    public void unknownExchangeTypeStopsStartUp() {
        try {
            // Builds a separate context with no web server. The arguments add a single exchange,
            // named it_bad, whose type is bogus.
            new SpringApplicationBuilder(RabbitMQApplication.class).run(
                    "--spring.main.web-application-type=none",
                    "--xplat.rabbitmq.exchanges[0].name=it_bad",
                    "--xplat.rabbitmq.exchanges[0].exchange-type=bogus");
            fail("start-up went on");
        } catch (BeanCreationException e) {
            // Unwraps the nested bean-creation exceptions down to the root cause, which carries
            // the message.
            String cause = NestedExceptionUtils.getMostSpecificCause(e).getMessage();
            // Passes the cause as the assertion message, so a failure shows the actual text.
            assertTrue(cause, cause.contains("can not create exchange with : bogus"));
        }
    }
}
