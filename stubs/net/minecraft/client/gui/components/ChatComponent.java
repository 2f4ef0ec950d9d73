// Stand-in for Minecraft's net.minecraft.client.gui.components.ChatComponent (host stub, not the real class).
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** The client chat box: keeps its lines as plain text. */
public class ChatComponent {
    public final List<String> messages = new ArrayList<>();

    public void addClientSystemMessage(Component line) { messages.add(line.getString()); }

    /**
     * Ignores clearHistory, whereas the real one then also clears sent history.
     */
    public void clearMessages(boolean clearHistory) { messages.clear(); }
}
