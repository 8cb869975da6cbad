/*
 * Calls /sms/send over HTTP through TestRestTemplate and checks the JSON echoed back.
 * OutputCapture collects the log output, and awaitLog polls it because the queue listeners and the
 * send callbacks log asynchronously. The tests also check that missing content gives 400, that an
 * unbound priority is logged as returned with NO_ROUTE, and that the generated API docs list the
 * send parameters.
 */
package com.eldavex.boot.rabbit.controller;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItems;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;

import com.jayway.jsonpath.JsonPath;

import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles({"test", "topology"})
public class SmsControllerTest {

    @Rule
    public OutputCapture output = new OutputCapture();

    @Autowired
    private TestRestTemplate restTemplate;

    // JUnit makes a new instance for each test, so each test gets a fresh random content. Log
    // lines left by other messages therefore cannot satisfy awaitLog.
    private final String content = UUID.randomUUID().toString();

    @Test
    public void sendsByPriorityAndEachQueueListenerReceives() throws InterruptedException {
        // Priority p2 is expected to reach the queue2 listener.
        assertEquals("{\"priority\":\"p2\",\"content\":\"" + content + "\"}",
                restTemplate.getForObject("/sms/send?priority=p2&content=" + content, String.class));
        awaitLog("receive message from queue2：SmsMessage{priority='p2', content='" + content + "'}");

        // Leaving priority out yields p1, as both the echoed JSON and the queue1 log show.
        assertEquals("{\"priority\":\"p1\",\"content\":\"" + content + "\"}",
                restTemplate.getForObject("/sms/send?content=" + content, String.class));
        awaitLog("receive message from queue1：SmsMessage{priority='p1', content='" + content + "'}");
        // The captured output builds up during the test, so a success line logged for either send
        // matches.
        awaitLog("send message success");
    }

    @Test
    public void missingContentIsRefusedAndUnroutablePriorityIsReturned() throws InterruptedException {
        // Content is required, so a request without it is refused with 400.
        assertEquals(HttpStatus.BAD_REQUEST, restTemplate.getForEntity("/sms/send?priority=p1", String.class).getStatusCode());

        restTemplate.getForObject("/sms/send?priority=p9&content=" + content, String.class);
        // No queue is bound to routing key xplat.route.p9, so the broker returns the message with
        // code 312 NO_ROUTE and the failure is logged.
        awaitLog("send message failed, replyCode=312 replyText=NO_ROUTE exchange=xplat_sms_exchange routingKey=xplat.route.p9.");
    }

    @Test
    public void apiDocsListSendWithItsParameters() {
        String docs = restTemplate.getForObject("/v2/api-docs", String.class);
        // Collects the name of each parameter that the docs list for GET /sms/send.
        List<String> parameters = JsonPath.read(docs, "$.paths['/sms/send'].get.parameters[*].name");
        assertThat(parameters, hasItems("priority", "content"));
    }

    private void awaitLog(String text) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about ten seconds in all, and stops as soon as the text
        // appears.
        for (int i = 0; i < 100 && !output.toString().contains(text); i++) {
            Thread.sleep(100);
        }
        // On failure the message shows the whole captured output.
        assertThat(output.toString(), containsString(text));
    }
}
