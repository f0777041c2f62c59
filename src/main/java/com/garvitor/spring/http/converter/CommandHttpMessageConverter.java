/*
 * Spring converter that maps HTTP bodies to and from the binary command protocol for any class. On
 * read, a text body is logged and returned as a String. Any other body is buffered in full, then
 * split into frames made of a header and a payload, and each frame is decoded by
 * ProtocolSerializer into a list. On write, a single object, or each element of a collection, is
 * serialized into one buffer and copied to the response body.
 */
package com.garvitor.spring.http.converter;

import com.garvitor.serialization.BinaryCommandHeaderUtils;
import com.garvitor.serialization.BinarySerializeUtils;
import com.garvitor.serialization.ProtocolSerializer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.util.FileCopyUtils;

public class CommandHttpMessageConverter extends AbstractHttpMessageConverter<Object> {

    private static final Logger log = LoggerFactory.getLogger(CommandHttpMessageConverter.class);

    private final ProtocolSerializer serializer;

    public CommandHttpMessageConverter(ProtocolSerializer serializer) {
        this.serializer = serializer;
    }

    /**
     * Accepts every class and media type, so this converter must be the one that decides how to
     * read a body.
     */
    @Override
    public boolean canRead(Class<?> clazz, MediaType mediaType) {
        return true;
    }

    @Override
    protected boolean supports(Class<?> clazz) {
        return true;
    }

    @Override
    protected Object readInternal(Class clazz, HttpInputMessage inputMessage) throws IOException, HttpMessageNotReadableException {
        MediaType contentType = inputMessage.getHeaders().getContentType();
        // A text content type is treated as an error body. Returning a String instead of a List
        // lets callers tell the two cases apart by type.
        if (contentType != null && contentType.getType().equals("text")) {
            String s = FileCopyUtils.copyToString(new InputStreamReader(inputMessage.getBody(), "UTF-8"));
            log.error("ERROR RESPONSE << {}", s);
            return s;
        }

        // The whole body is read first, so available() and read() below see all of it even when it
        // arrives over the network in several parts.
        DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(FileCopyUtils.copyToByteArray(inputMessage.getBody())));

        try {

            List<Object> incomingMessages = new ArrayList<Object>();
            // Decoding continues while a full header remains. Trailing bytes shorter than
            // HEADER_SIZE are ignored.
            while (inputStream.available() >= ProtocolSerializer.HEADER_SIZE) {
                long header = serializer.deserializeHeader(inputStream);

                // The header value packs both the command id and the payload length, and
                // BinaryCommandHeaderUtils extracts each one.
                short commandId = BinaryCommandHeaderUtils.getCommandIdFrom(header);
                int commandLength = BinaryCommandHeaderUtils.getCommandLengthFrom(header);

                byte [] commandData;
                if(commandLength > 0){
                    commandData = new byte[commandLength];
                    int readCount = inputStream.read(commandData);
                    // When the body ends inside the payload, parsing stops and the commands decoded
                    // so far are returned; the incomplete command is dropped.
                    if (readCount < commandData.length) {
                        log.error("readCount [" + readCount + "] < commandData.length [" + commandData.length + "]");
                        return incomingMessages;
                    }
                }else{
                    // A zero-length command still gets an empty buffer, so deserializeCommand is
                    // called the same way for every frame.
                    commandData = new byte[0];
                }

                // The guard keeps the hex dump from being built unless trace logging is on.
                if (log.isTraceEnabled()) {
                    log.trace("in << ({}:{}) {}", commandId, commandLength, BinarySerializeUtils.arrayToHexString(commandData));
                }

                Object cmd = serializer.deserializeCommand(Unpooled.copiedBuffer(commandData), commandId, commandLength);

                incomingMessages.add(cmd);

                if (log.isDebugEnabled()) {
                    log.debug("IN << #{}: " + cmd, incomingMessages.size());
                }
            }

            return incomingMessages;
        } catch (Exception e) {
            log.error(e.toString(), e);
        }

        return null;
    }

    @Override
    protected void writeInternal(Object obj, HttpOutputMessage outputMessage) throws IOException, HttpMessageNotWritableException {
        // The initial capacity is only a starting size. The heap buffer grows as more commands are
        // written into it.
        ByteBuf buffer = Unpooled.buffer(100);

        if (obj instanceof Collection) {
            Collection cmdCollection = (Collection) obj;
            int i = 0;
            int count = cmdCollection.size();
            for (Object cmd : cmdCollection) {
                i++;
                if(log.isDebugEnabled()){
                    log.debug("OUT >> #{}/{}: {}", i, count, cmd);
                }
                serializer.serializeCommand(cmd, buffer);
            }
        } else {
            if(log.isDebugEnabled()) {
                log.debug("OUT >> {}", obj);
            }
            serializer.serializeCommand(obj, buffer);
        }

        // The stream reads the buffer from its reader index to its writer index, which is exactly
        // the bytes the serializer wrote.
        FileCopyUtils.copy(new ByteBufInputStream(buffer), outputMessage.getBody());

        outputMessage.getHeaders().add("content-type", "application/octet-stream");
    }
}
