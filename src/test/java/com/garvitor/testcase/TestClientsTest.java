package com.garvitor.testcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.garvitor.serialization.AppBinarySerializer;
import com.garvitor.spring.http.converter.CommandHttpMessageConverter;
import com.garvitor.testcase.handlers.TestcaseNettyMessageHandler;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.MediaType;

import com.sun.net.httpserver.HttpServer;

import stubs.GameServerStub;

/**
 * The test clients of a game server against its stand-in, which echoes what it gets.
 */
public class TestClientsTest {

    public static class Ping {
        public int n;
    }

    public static class Chat {
        public String text;
    }

    static Ping ping(int n) {
        Ping ping = new Ping();
        ping.n = n;
        return ping;
    }

    static Chat chat(String text) {
        Chat chat = new Chat();
        chat.text = text;
        return chat;
    }

    static final AppBinarySerializer serializer = new AppBinarySerializer(Map.of((short) 1, Ping.class, (short) 2, Chat.class));
    static GameServerStub gameServer;

    @BeforeClass
    public static void start() throws Exception {
        gameServer = new GameServerStub(0, 0);
    }

    @AfterClass
    public static void stop() throws Exception {
        gameServer.stop();
    }

    @Test
    public void httpClientConnection() {
        HttpClientConnection connection = new HttpClientConnection(
                "http://127.0.0.1:" + gameServer.http.getAddress().getPort() + "/game", serializer);
        List<String> sids = new CopyOnWriteArrayList<>();
        connection.getRestTemplate().getInterceptors().add((request, body, execution) -> {
            sids.add(request.getHeaders().getFirst("X-GARVITOR-CORP-SID"));
            return execution.execute(request, body);
        });
        connection.setSessionId("s-1");
        connection.send(ping(7));
        assertEquals(7, connection.receive(Ping.class, 1000).n);

        connection.send(List.of(chat("привет"), ping(8), ping(9)));
        assertEquals(9, connection.receive(Ping.class, 1000).n);
        assertEquals(8, connection.receive(Ping.class, 1000).n);
        assertEquals("привет", connection.receiveNullable(Chat.class, 1000).text);
        assertNull(connection.receiveNullable(Chat.class, 50));
        assertThrows(AssertionError.class, () -> connection.receive(Ping.class, 50));

        connection.disconnect();
        connection.send(ping(10));
        assertEquals(List.of("s-1", "s-1", ""), sids);
    }

    @Test
    public void converterReadsABodyThatArrivesInParts() throws Exception {
        ByteBuf bytes = Unpooled.buffer();
        serializer.serializeCommand(ping(1), bytes);
        serializer.serializeCommand(chat("in parts"), bytes);
        serializer.serializeCommand(ping(2), bytes);
        byte[] body = ByteBufUtil.getBytes(bytes);
        // the first part ends 3 bytes into the chat's header, then 2 bytes into its payload
        for (int split : new int[]{14, 20}) {
            InputStream in = new SequenceInputStream(new ByteArrayInputStream(body, 0, split),
                    new ByteArrayInputStream(body, split, body.length - split));
            List<?> commands = (List<?>) new CommandHttpMessageConverter(serializer).read(Object.class, new HttpInputMessage() {
                public InputStream getBody() {
                    return in;
                }

                public HttpHeaders getHeaders() {
                    HttpHeaders headers = new HttpHeaders();
                    headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);
                    return headers;
                }
            });
            assertEquals(3, commands.size());
            assertEquals("in parts", ((Chat) commands.get(1)).text);
            assertEquals(2, ((Ping) commands.get(2)).n);
        }
    }

    @Test
    public void textAnswerQueuesNoCommand() throws Exception {
        HttpServer textServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        textServer.createContext("/", exchange -> {
            byte[] body = "session expired".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        textServer.start();
        try {
            HttpClientConnection connection = new HttpClientConnection(
                    "http://127.0.0.1:" + textServer.getAddress().getPort() + "/", serializer);
            connection.send(ping(1));
            assertEquals(List.of(), connection.getMessageHandler().getIncomingMessages());
        } finally {
            textServer.stop(0);
        }
    }

    @Test
    public void nettyPipeline() throws Exception {
        EventLoopGroup group = new NioEventLoopGroup(1);
        TestcaseNettyMessageHandler handler = new TestcaseNettyMessageHandler();
        try {
            Channel channel = new Bootstrap().group(group).channel(NioSocketChannel.class)
                    .handler(new TestcaseChannelInitializerImpl(serializer, handler))
                    .connect("127.0.0.1", gameServer.tcp.getLocalPort()).sync().channel();
            channel.writeAndFlush(ping(1));
            channel.writeAndFlush(chat("a"));
            channel.writeAndFlush(ping(2)).sync();
            for (int i = 0; i < 200 && handler.getIncomingMessages().size() < 3; i++) {
                Thread.sleep(10);
            }
            assertEquals(2, handler.waitAndGetCommand(Ping.class, 2000).n);
            assertEquals("a", ((Chat) handler.lastMessage()).text);
            assertEquals(1, ((Ping) handler.lastMessage(1)).n);
            assertNull(handler.lastMessage(2));
            assertSame(handler.lastMessage(1), handler.getMessage(Ping.class));
            assertEquals(1, handler.countExcept(Chat.class));
            assertSame(handler.lastMessage(1), handler.lastMessageExcept(Chat.class));
            handler.clear();
            assertNull(handler.lastMessage());

            // one command whose bytes come back in two reads
            ByteBuf bytes = Unpooled.buffer();
            serializer.serializeCommand(chat("split in two"), bytes);
            channel.pipeline().firstContext().writeAndFlush(bytes.readRetainedSlice(9)).sync();
            Thread.sleep(200);
            assertNull(handler.lastMessage());
            channel.pipeline().firstContext().writeAndFlush(bytes).sync();
            assertEquals("split in two", handler.waitAndGetCommand(Chat.class, 2000).text);
            assertEquals(List.of(), handler.getIncomingMessages());
            channel.close().sync();
        } finally {
            group.shutdownGracefully();
        }
    }
}
