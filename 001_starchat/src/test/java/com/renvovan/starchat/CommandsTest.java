package com.renvovan.starchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommandsTest extends HostTestBase {

    static Player alex;
    static Player sam;
    static Player mod;

    @BeforeAll
    static void up() throws Exception {
        start();
        alex = join("Alex");
        sam = join("Sam");
        mod = join("Mod");
        host.line("op Mod");
        host.tick(40);
    }

    @BeforeEach
    void clear() {
        drain(alex);
        drain(sam);
        drain(mod);
    }

    @Test
    void starchatSubcommands() {
        host.line("as Mod /starchat similar hello hallo");
        host.line("as Mod /starchat addons");
        host.line("as Alex /starchat reload");
        assertEquals(List.of("Similarity: 80.00% (blocked from 75%)", "Addons: none | addon filters: 0"), drain(mod));
        assertEquals(List.of("You don't have permission to do that."), drain(alex));
        sam.getInventory().setItemInMainHand(new ItemStack(Material.BOW));
        String key = plugin.getRenderManager().cacheSnapshot(sam, "item");
        host.line("as Alex /starchat showitem " + key);
        assertEquals(Material.BOW, alex.getOpenInventoryTop().getItem(4).getType());
        host.line("as Alex /starchat showitem item-unknown");
        assertTrue(drain(alex).contains("That preview has expired."));
    }

    @Test
    void privateMessagesRepliesClosedInboxesAndSpies() {
        host.line("as Mod /spymsg");
        host.line("as Alex /msg Sam psst");
        assertEquals(List.of("[MSG] [Alex -> Sam] psst", "(sound) block.note_block.pling"), drain(sam));
        host.line("as Sam /reply hey back");
        assertTrue(drain(alex).contains("[MSG] [Sam -> Alex] hey back"));
        assertTrue(drain(mod).contains("[SPY] (Alex ➺ Sam) psst"));
        host.line("as Sam /ignoreall");
        host.line("as Alex /msg Sam again");
        assertEquals(List.of("Sam is not accepting private messages."), drain(alex));
        host.line("as Sam /ignoreall");
        host.line("as Alex /msg Nobody hi");
        assertEquals(List.of("That player is not online."), drain(alex));
    }

    @Test
    void ignoreCannotTargetSelfOrStaff() {
        host.line("as Alex /ignore Alex");
        host.line("as Alex /ignore Mod");
        assertEquals(List.of("You can't ignore yourself.", "You can't ignore staff."), drain(alex));
    }

    @Test
    void staffChatMessageAndChannel() {
        host.line("as Mod /staffchat meeting now");
        host.line("as Mod /staffchat admin admins only");
        assertEquals(List.of("STAFFCHAT | Mod » meeting now", "ADMIN | Mod » admins only"), drain(mod));
        assertEquals(List.of(), drain(alex));
    }

    @Test
    void chatSwitchesAndBroadcasts() {
        host.line("as Alex /chatping");
        assertEquals(List.of("Mention pings disabled."), drain(alex));
        host.line("as Alex /chatping");
        host.line("as Mod /mutechat");
        host.line("as Alex muted now?");
        assertTrue(drain(alex).contains("Chat is muted right now."));
        host.line("as Mod /mutechat");
        host.line("as Mod /broadcast server restart soon");
        assertTrue(drain(sam).containsAll(List.of("Chat was muted by Mod.", "Chat was unmuted by Mod.",
                "BROADCAST » server restart soon")));
        host.line("as Mod /announce event at noon");
        assertTrue(drain(sam).contains("ANNOUNCEMENT » event at noon"));
        host.line("as Mod /clearchat");
        List<String> after = drain(sam);
        assertEquals("Chat was cleared by Mod.", after.get(after.size() - 1));
    }

    @Test
    void chatLogCommandReports() {
        host.line("as Mod /chatlog");
        assertNotNull(drain(mod).stream().filter(s -> s.contains("logs")).findFirst().orElse(null));
    }
}
