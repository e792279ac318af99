// Stand-in (skeleton, to be filled): net.minecraft.server.level.TicketType.
package net.minecraft.server.level;

public class TicketType<T> {
}
