package com.miralia.somethingfeelsoffremasteredmod.client.meta;

import com.miralia.somethingfeelsoffremasteredmod.net.ClientShieldPayload;
import com.miralia.somethingfeelsoffremasteredmod.net.PerceptionReportPayload;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-origin shield traffic. Reports are sent only for a positive shield
 * id while connected; otherwise they are simply dropped.
 */
public final class ShieldReports {

    private ShieldReports() {
    }

    public static void ack(int shieldId) {
        // ACK and END use the same guard: no shield or no connection means nothing is sent and
        // nothing is queued.
        send(shieldId, ClientShieldPayload.Action.ACK);
    }

    public static void end(int shieldId) {
        send(shieldId, ClientShieldPayload.Action.END);
    }

    /** Reports how long a shielded screen stayed up before it was closed.
     *  Dropped entirely when the connection is gone. */
    public static void closed(int shieldId, long shownMillis) {
        // The shield id fills the payload's template slot. shownMillis is clamped: a negative
        // becomes 0, and 3,000,000,000 becomes 2,147,483,647.
        if (shieldId <= 0 || Minecraft.getInstance().getConnection() == null) return;
        PacketDistributor.sendToServer(new PerceptionReportPayload(
                shieldId,
                PerceptionReportPayload.Outcome.CLOSED,
                (int) Math.max(0L, Math.min(Integer.MAX_VALUE, shownMillis))));
    }

    private static void send(int shieldId, ClientShieldPayload.Action action) {
        // Reports made while disconnected are lost, not retried.
        if (shieldId <= 0 || Minecraft.getInstance().getConnection() == null) return;
        PacketDistributor.sendToServer(new ClientShieldPayload(shieldId, action));
    }
}
