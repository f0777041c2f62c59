package com.garvitor.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.garvitor.gameapp.common.SimpleResultEnum;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class BinarySerializerTest {

    public static class BaseCommand {
        public int id;
    }

    public static class LoginCommand extends BaseCommand {
        public String name;
        public String token;
        public long time;
        public boolean first;
        public SimpleResultEnum result;
        public TimeUnit unit;
        public transient int skipped;
    }

    public static class ListCommand {
        public List<String> names;
    }

    private final BinarySerializer serializer = new AppBinarySerializer(Map.of((short) 5, LoginCommand.class, (short) 6, ListCommand.class));

    @Test
    public void commandIsReadBackAsWritten() throws IOException {
        LoginCommand command = new LoginCommand();
        command.id = 42;
        command.name = "Игрок";
        command.time = 1L << 40;
        command.first = true;
        command.result = SimpleResultEnum.ERROR;
        command.unit = TimeUnit.SECONDS;
        command.skipped = 9;
        ByteBuf buf = Unpooled.buffer();
        serializer.serializeCommand(command, buf);

        // protocol byte, id, length, then id 4 + name 4+10 + null 4 + long 8 + boolean 1 + status 4 + ordinal 4
        assertEquals(7 + 39, buf.readableBytes());
        assertEquals(1, buf.getInt(7 + 39 - 8));
        assertEquals(3, buf.getInt(7 + 39 - 4));
        long header = serializer.deserializeHeader(new ByteBufInputStream(buf));
        assertEquals(5, BinaryCommandHeaderUtils.getCommandIdFrom(header));
        assertEquals(39, BinaryCommandHeaderUtils.getCommandLengthFrom(header));
        LoginCommand read = (LoginCommand) serializer.deserializeCommand(buf, (short) 5, 39);
        assertEquals(42, read.id);
        assertEquals("Игрок", read.name);
        assertNull(read.token);
        assertEquals(1L << 40, read.time);
        assertEquals(true, read.first);
        assertEquals(SimpleResultEnum.ERROR, read.result);
        assertEquals(TimeUnit.SECONDS, read.unit);
        assertEquals(0, read.skipped);
    }

    @Test
    public void wrongProtocolByteIsRefused() {
        ByteBuf buf = Unpooled.buffer().writeByte(1).writeShort(5).writeInt(0);
        assertThrows(IOException.class, () -> serializer.deserializeHeader(new ByteBufInputStream(buf)));
    }

    @Test
    public void unregisteredCommandAndFieldTypeAreRefused() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> serializer.serializeCommand("text", Unpooled.buffer()));
        assertEquals(true, e.getMessage().contains("java.lang.String"));
        assertThrows(IllegalArgumentException.class, () -> serializer.deserializeCommand(Unpooled.buffer(), (short) 7, 0));
        e = assertThrows(IllegalArgumentException.class, () -> serializer.serializeCommand(new ListCommand(), Unpooled.buffer()));
        assertEquals(true, e.getMessage().contains("names"));
    }
}
