/*
 * Shows an invited player a clickable chat invite naming the inviter. Clicking the button fills a
 * join command into the chat input for the player to send. Hovering shows the room id and, when
 * set, the password. The three strings travel in the same order in encode and decode.
 */
package celia.adwadg.iwm.network.party;

import celia.adwadg.iwm.network.IPacket;
import celia.adwadg.iwm.network.PacketContext;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

/**
 * 歌房邀请通知数据包
 * 服务端 → 客户端: 房主邀请玩家加入歌房
 *
 * 客户端收到后：聊天栏显示可点击的邀请信息
 */
public class PartyInviteNotifyPacket implements IPacket {

    private String inviterName;  // 邀请者名字
    private String roomId;        // 房间ID
    private String password;      // 密码（可为空）

    public PartyInviteNotifyPacket() {
    }

    public PartyInviteNotifyPacket(String inviterName, String roomId, String password) {
        this.inviterName = inviterName;
        this.roomId = roomId;
        this.password = password;
    }

    @Override
    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130070_(inviterName);
        buffer.m_130070_(roomId);
        buffer.m_130070_(password);
    }

    @Override
    public void decode(FriendlyByteBuf buffer) {
        inviterName = buffer.m_130277_();
        roomId = buffer.m_130277_();
        password = buffer.m_130277_();
    }

    @Override
    public void handle(PacketContext context) {
        context.enqueueWork(() -> {
            // 客户端处理
            Minecraft mc = Minecraft.m_91087_();
            // No invite is shown when mc.f_91074_ is null.
            if (mc.f_91074_ == null) {
                return;
            }

            // 创建可点击的邀请消息
            String joinCommand = (password != null && !password.isEmpty())
                    ? "/iwms party join " + roomId + " " + password
                    : "/iwms party join " + roomId;

            // The message starts from an empty root with four appended parts, so each keeps its
            // own color codes; only the last part carries click and hover behavior.
            // SUGGEST_COMMAND puts joinCommand into the chat box rather than running it, so the
            // player still has to send it. The hover text repeats the null-or-empty password test
            // so the password line appears only when the command includes one.
            Component message = Component.m_237113_("")
                    .m_7220_(Component.m_237113_("§e[歌房邀请] "))
                    .m_7220_(Component.m_237113_("§a" + inviterName + " "))
                    .m_7220_(Component.m_237113_("§f邀请你加入歌房！\n"))
                    .m_7220_(Component.m_237113_("§b[点击加入] ")
                            .m_130938_(style -> style
                                    .m_131142_(new ClickEvent(
                                            ClickEvent.Action.SUGGEST_COMMAND,
                                            joinCommand
                                    ))
                                    .m_131144_(new HoverEvent(
                                            HoverEvent.Action.f_130831_,
                                            Component.m_237113_("§a点击自动填写加入命令\n§7房间ID: " + roomId +
                                                    (password != null && !password.isEmpty() ? "\n§7密码: " + password : "")
                                            )
                                    ))
                            )
                    );

            mc.f_91074_.m_5661_(message, false);
        });
    }

    public String getInviterName() {
        return inviterName;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getPassword() {
        return password;
    }
}
