/*
 * Test client that posts each command to a single URL through a RestTemplate that has only the
 * binary command converter, tags every request with the current session id, and passes the decoded
 * response commands to a message handler. The receive methods then poll that handler's incoming
 * list, so a command only becomes receivable after send has returned. The sessionId field is
 * shared by the request interceptor, setSessionId and disconnect.
 */
package com.garvitor.testcase;

import com.garvitor.serialization.BinarySerializer;
import com.garvitor.spring.http.converter.CommandHttpMessageConverter;
import com.garvitor.testcase.handlers.TestcaseMessageHandler;
import com.garvitor.testcase.handlers.TestcaseSimpleMessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.support.HttpRequestWrapper;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class HttpClientConnection implements ClientConnection {

    private TestcaseSimpleMessageHandler messageHandler;

    private RestTemplate restTemplate;

    protected String hostUrl;

    protected String sessionId = "";

    public HttpClientConnection(String hostUrl, BinarySerializer binarySerializer) {
        this.hostUrl = hostUrl;

        restTemplate = new RestTemplate();

        ArrayList<HttpMessageConverter<?>> messageConverters = new ArrayList<>();
        messageConverters.add(new CommandHttpMessageConverter(binarySerializer));
        restTemplate.setMessageConverters(messageConverters);

        messageHandler = new TestcaseSimpleMessageHandler();

        ArrayList<ClientHttpRequestInterceptor> interceptors = new ArrayList<>();
        // The lambda reads the sessionId field on every request, so setSessionId after
        // construction affects later sends. After disconnect, the header is sent with an empty
        // value.
        interceptors.add((request, body, execution) -> {
            HttpRequestWrapper requestWrapper = new HttpRequestWrapper(request);
            requestWrapper.getHeaders().set("X-GARVITOR-CORP-SID", sessionId);
            return execution.execute(requestWrapper, body);
        });

        restTemplate.setInterceptors(interceptors);
    }

    @Override
    public void send(Object message) {
        Logger log = LoggerFactory.getLogger(TestcaseMessageHandler.class.getName());
        log.info("OUT >> " + message);
        ResponseEntity<Object> responseEntity = restTemplate.postForEntity(hostUrl, message, Object.class );

        Object response = responseEntity.getBody();

        // A String body means the converter saw a text content type. Null, which the converter
        // returns when decoding fails, and an empty list both go to the "Wrong response" branch.
        if (response instanceof String) {
            log.error((String)response);
        } else if (response instanceof List && ((List) response).size() > 0) {
            for (Object item : (List)response) {
                messageHandler.messageReceived(item);
            }
        } else {
            log.error("Wrong response [{}]", response);
        }
    }

    @Override
    public <T> T receive(Class<T> cmdClass, long delay) {
        T cmd = waitAndGetCommand(messageHandler, cmdClass, delay);
        // Fails the test with an assertion if no command of the class arrives within the delay.
        Assert.assertNotNull(cmd);
        return cmd;
    }

    @Override
    public <T> T receiveNullable(Class<T> cmdClass, long delay) {
        return waitAndGetCommand(messageHandler, cmdClass, delay);
    }

    @Override
    public void disconnect() {
        sessionId = "";
    }

    /**
     * Polls every 10 ms until delay milliseconds have passed. A delay of 0 or less returns null
     * without checking the list even once.
     */
    private <T> T waitAndGetCommand(TestcaseMessageHandler messageHandler, Class<T> cmdClass, long delay) {
        long start = System.currentTimeMillis();
        while (start + delay > System.currentTimeMillis()) {
            List<Object> incomingMessages = messageHandler.getIncomingMessages();
            // The scan runs from the newest message, so the latest match wins. It is removed from
            // the list, so each message is returned at most once.
            for (int i = incomingMessages.size() - 1; i >= 0; i--) {
                Object msg = incomingMessages.get(i);
                if (msg != null && cmdClass.isInstance(msg)) {
                    return (T) incomingMessages.remove(i);
                }
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    public String getHostUrl() {
        return hostUrl;
    }

    @Override
    public TestcaseMessageHandler getMessageHandler() {
        return messageHandler;
    }
}
