/*
 * Exercises ChatCore end to end over loopback TCP through Member wrappers: joining and two-way
 * text, the room size limit, one-use and expiring passwords, relaying through the host in a
 * three-person room, and disconnect handling. Every Member is registered with track, so the
 * after-each hook shuts every core down even when a test fails partway through.
 */
package selrovia.core;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ChatCoreTest {
    /**
     * Every member created in a test, kept for the after-each shutdown.
     */
    private final List<Member> all = new ArrayList<>();

    private Member track(Member m) { all.add(m); return m; }

    @AfterEach
    void stop() { for (Member m : all) m.core.shutdown(); }

    @Test
    void hostAndJoinThenTextBothWays() throws Exception {
        int port = Member.freePort();
        Member server = track(Member.host(port, 3, null));
        Member client = track(Member.join(port, null));
        // The connected event carries serverMode, so the client expects false and the host true.
        client.await("connected:false");
        server.await("connected:true");
        server.await("notice:有人加入聊天");
        // Text is sent only after both sides report encryption ready.
        client.awaitE2e();
        server.awaitE2e();
        assertTrue(client.core.sendText("你好，服务端"));
        server.await("text:你好，服务端");
        assertTrue(server.core.sendText("你好，客户端"));
        client.await("text:你好，客户端");
        // Whitespace-only text returns false and is not sent.
        assertFalse(client.core.sendText("   "), "空消息不发送");
    }

    @Test
    void roomFullRefusesTheNextClient() throws Exception {
        int port = Member.freePort();
        // The host counts toward the room size of 2, so the first client fills the room and the
        // second is refused; peerCount then reports only the one accepted client.
        Member server = track(Member.host(port, 2, null));
        track(Member.join(port, null)).await("connected:false");
        Member late = track(Member.join(port, null));
        late.await("disconnected:连接被拒绝：房间已满");
        assertEquals(1, server.core.peerCount());
    }

    @Test
    void passwordIsUsedOnceAndWrongOrExpiredIsRefused() throws Exception {
        int port = Member.freePort();
        Member server = track(Member.host(port, 4, "open-sesame"));
        track(Member.join(port, "wrong")).await("disconnected:连接被拒绝：密码错误");
        track(Member.join(port, "open-sesame")).await("connected:false");
        // A correct password admits one client and is then spent, so using it again is refused as
        // voided.
        track(Member.join(port, "open-sesame")).await("disconnected:连接被拒绝：密码已作废");
        // With a time-to-live of 0 ms, the password set next has expired once the short sleep is
        // over, so the join is refused as expired and isPasswordActive turns false.
        server.core.setPasswordTtlMs(0);
        server.core.setPassword("short-lived");
        Thread.sleep(5);
        track(Member.join(port, "short-lived")).await("disconnected:连接被拒绝：密码已过期作废");
        assertFalse(server.core.isPasswordActive());
    }

    /** 三人房间：客户端的文字、图片和清空指令都经服务端中继到另一个客户端；有人退出时其他人收到通知。 */
    @Test
    void roomOfThreeRelaysTextImagePurgeAndLeave() throws Exception {
        int port = Member.freePort();
        Member server = track(Member.host(port, 3, null));
        Member a = track(Member.join(port, null));
        a.await("connected:false");
        Member b = track(Member.join(port, null));
        b.await("connected:false");
        // Waits on all three, host included, before anything is relayed.
        for (Member m : all) m.awaitE2e();
        Thread.sleep(500); // 等两个客户端互换完内容密钥
        assertTrue(a.core.sendText("给大家"));
        b.await("text:给大家");
        server.await("text:给大家");

        // A fixed seed makes the image reproducible; b must receive it byte for byte.
        byte[] image = new byte[70_000];
        new java.util.Random(1).nextBytes(image);
        assertTrue(a.core.sendMedia(ChatCore.F_IMAGE, image));
        b.await("media:" + ChatCore.F_IMAGE);
        // Index 0 is b's first and only media item at this point.
        assertArrayEquals(image, b.media.get(0));

        // A purge sent by one client must reach both the other client and the host.
        assertTrue(b.core.purgeAll());
        a.await("purge");
        server.await("purge");

        // Shutting a down is how it leaves; the others are told, and the host's peer count drops
        // from 2 to 1.
        a.core.shutdown();
        b.await("notice:有人退出聊天");
        server.await("notice:有人退出聊天");
        assertEquals(1, server.core.peerCount());
    }

    @Test
    void disconnectLeavesBothSidesNotConnected() throws Exception {
        int port = Member.freePort();
        Member server = track(Member.host(port, 3, null));
        Member client = track(Member.join(port, null));
        client.await("connected:false");
        // Stopping the host must reach the client as a disconnect, leaving isConnected false.
        server.core.shutdown();
        client.await("disconnected:连接已断开");
        assertFalse(client.core.isConnected());
    }
}
