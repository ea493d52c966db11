/*
 * Registers the social chat commands under two roots, iwmsocial and iwms, each with the same help,
 * party, post and setting subtrees built by the nested classes. Party and setting commands resolve
 * the sender as a ServerPlayer, hand the work to the PartyManager or SocialSettingsManager
 * singleton, and show the sender the returned or fixed text. Post looks up song details on a
 * background thread through MusicService, checks both players' social settings, and then sends a
 * SongShareNotifyPacket to the target. Help pages come from a static map that is filled once when
 * HelpCommands loads.
 */
package celia.adwadg.iwm.command;

import celia.adwadg.iwm.IWannaMusic;
import celia.adwadg.iwm.api.MusicService;
import celia.adwadg.iwm.api.NeteaseMusicApi;
import celia.adwadg.iwm.network.NetworkHandler;
import celia.adwadg.iwm.network.social.SongShareNotifyPacket;
import celia.adwadg.iwm.server.PartyManager;
import celia.adwadg.iwm.server.SocialSettingsManager;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * 社交命令注册主类
 */
public class SocialCommands {
    
    /**
     * 注册所有社交相关命令
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // iwmsocial 主命令
        dispatcher.register(Commands.m_82127_("iwmsocial")
                .requires(source -> source.m_6761_(0))
                // /iwmsocial help 命令
                .then(HelpCommands.register())
                // /iwmsocial party 命令组
                .then(PartyCommands.register(dispatcher))
                // /iwmsocial post 命令
                .then(SongRecommendCommand.register(dispatcher))
                // /iwmsocial setting 命令组
                .then(SettingsCommands.register(dispatcher))
        );
        
        // iwms 短命令
        dispatcher.register(Commands.m_82127_("iwms")
                .requires(source -> source.m_6761_(0))
                // /iwms help 命令
                .then(HelpCommands.register())
                // /iwms party 命令组
                .then(PartyCommands.register(dispatcher))
                // /iwms post 命令
                .then(SongRecommendCommand.register(dispatcher))
                // /iwms setting 命令组
                .then(SettingsCommands.register(dispatcher))
        );
        
        // Each builder call above creates a fresh node tree, so the two roots hold separate but
        // identical subtrees. Changing one nested builder therefore changes both iwmsocial and
        // iwms together.
        IWannaMusic.LOGGER.info("Social commands registered");
    }
    
    /**
     * 歌房命令组
     */
    public static class PartyCommands {
        
        /**
         * The dispatcher argument is accepted to match the other register methods, and nothing in
         * this builder reads it. The nine child literals are independent branches, so their order
         * here does not affect parsing.
         */
        public static LiteralArgumentBuilder<CommandSourceStack> register(CommandDispatcher<CommandSourceStack> dispatcher) {
            // This literal node is returned unregistered; SocialCommands.register attaches it
            // under both roots.
            return Commands.m_82127_("party")
                    // /iwms party create <roomid> [password]
                    .then(create())
                    // /iwms party join <roomid> [password]
                    .then(join())
                    // /iwms party leave
                    .then(leave())
                    // /iwms party dismiss
                    .then(dismiss())
                    // /iwms party list
                    .then(list())
                    // /iwms party invite <player>
                    .then(invite())
                    // /iwms party transfer <player>
                    .then(transfer())
                    // /iwms party kick <player>
                    .then(kick())
                    // /iwms party chat <message>
                    .then(chat());
        }
        
        /**
         * The password is an optional second argument. It is built as a child of roomid, so
         * "create <roomid>" and "create <roomid> <password>" are both complete commands.
         */
        private static LiteralArgumentBuilder<CommandSourceStack> create() {
            // StringArgumentType.string() accepts one unquoted word or a quoted string. For
            // example, create "my room" yields the room ID my room with the space kept, and no
            // format check happens before it reaches PartyManager.
            return Commands.m_82127_("create")
                    .then(Commands.m_82129_("roomid", StringArgumentType.string())
                            .executes(context -> createParty(context, ""))
                            .then(Commands.m_82129_("password", StringArgumentType.string())
                                    .executes(context -> createParty(context, StringArgumentType.getString(context, "password")))
                            )
                    );
        }
        
        /**
         * Shared by both create branches: the no-password branch passes "" and the other passes
         * the parsed password. The throws clause lets the lambdas in create() call it directly.
         */
        private static int createParty(CommandContext<CommandSourceStack> context, String password) throws CommandSyntaxException {
            ServerPlayer player = context.getSource().m_81375_();
            String roomId = StringArgumentType.getString(context, "roomid");
            
            // PartyManager makes the success or failure decision and returns the text to show, so
            // this method has no branching of its own.
            String result = PartyManager.getInstance().createParty(roomId, password, player);
            player.m_213846_(Component.m_237113_(result));
            
            // Returns 1 whether createParty succeeded or refused, because the outcome is reported
            // only through the message text.
            return 1;
        }
        
        /**
         * Mirrors create(): the roomid node runs alone with an empty password, and the nested
         * password node overrides that.
         */
        private static LiteralArgumentBuilder<CommandSourceStack> join() {
            return Commands.m_82127_("join")
                    .then(Commands.m_82129_("roomid", StringArgumentType.string())
                            .executes(context -> {
                                ServerPlayer player = context.getSource().m_81375_();
                                String roomId = StringArgumentType.getString(context, "roomid");
                                
                                PartyManager.getInstance().getPlayerParty(player.m_20148_());
                                
                                // 先尝试无密码加入
                                String result = PartyManager.getInstance().joinParty(roomId, "", player);
                                
                                // Shows the result of joinParty called with an empty password, so
                                // PartyManager decides how a password-protected room answers a
                                // bare join.
                                player.m_213846_(Component.m_237113_(result));
                                return 1;
                            })
                            .then(Commands.m_82129_("password", StringArgumentType.string())
                                    .executes(context -> {
                                        // The password branch reads roomid again from the same
                                        // context, because each executes lambda gets only its own
                                        // context.
                                        ServerPlayer player = context.getSource().m_81375_();
                                        String roomId = StringArgumentType.getString(context, "roomid");
                                        String password = StringArgumentType.getString(context, "password");
                                        
                                        String result = PartyManager.getInstance().joinParty(roomId, password, player);
                                        player.m_213846_(Component.m_237113_(result));
                                        return 1;
                                    })
                            )
                    );
        }
        
        /**
         * Takes no arguments: PartyManager works out which party to leave from the player object
         * alone.
         */
        private static LiteralArgumentBuilder<CommandSourceStack> leave() {
            return Commands.m_82127_("leave")
                    .executes(context -> {
                        ServerPlayer player = context.getSource().m_81375_();
                        String result = PartyManager.getInstance().leaveParty(player);
                        player.m_213846_(Component.m_237113_(result));
                        return 1;
                    });
        }
        
        /**
         * Any rule that only the owner may dismiss is decided inside dismissParty, not here, and
         * its message comes back as the result text.
         */
        private static LiteralArgumentBuilder<CommandSourceStack> dismiss() {
            return Commands.m_82127_("dismiss")
                    .executes(context -> {
                        ServerPlayer player = context.getSource().m_81375_();
                        String result = PartyManager.getInstance().dismissParty(player);
                        player.m_213846_(Component.m_237113_(result));
                        return 1;
                    });
        }
        
        /**
         * Builds the member list locally from the Party object rather than asking PartyManager for
         * formatted text.
         */
        private static LiteralArgumentBuilder<CommandSourceStack> list() {
            return Commands.m_82127_("list")
                    .executes(context -> {
                        ServerPlayer player = context.getSource().m_81375_();
                        // The lookup is by the player's UUID. A null result means the player is in
                        // no party, and that case is handled before any party fields are read.
                        var party = PartyManager.getInstance().getPlayerParty(player.m_20148_());
                        
                        if (party == null) {
                            player.m_213846_(Component.m_237113_("§c[歌房] §f您不在任何歌房中"));
                            // Returns 0 only in this case, so callers that check the command
                            // result can tell "not in a party" apart from a shown list.
                            return 0;
                        }
                        
                        // 显示歌房成员列表（用 § 格式化）
                        player.m_213846_(Component.m_237113_("\u00a76\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"));
                        player.m_213846_(Component.m_237113_("§e[歌房成员列表] §7- §f" + party.getRoomId()));
                        player.m_213846_(Component.m_237113_("\u00a76\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"));
                        
                        // 显示歌房基本信息
                        player.m_213846_(Component.m_237113_("§7房间信息:"));
                        // The owner's display name is found by using getOwnerUuid() as a key into
                        // the members map, not from a separate field.
                        player.m_213846_(Component.m_237113_("  §e房主: §a" + party.getMembers().get(party.getOwnerUuid()).getName()));
                        player.m_213846_(Component.m_237113_("  §e成员数: §f" + party.getMemberCount() + " §7人"));
                        player.m_213846_(Component.m_237113_("\u00a77\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500"));
                        player.m_213846_(Component.m_237113_("§7成员列表:"));
                        
                        // 显示成员列表
                        int index = 1;
                        // The owner's row has no number and does not advance index.
                        for (PartyManager.Member member : party.getMembers().values()) {
                            // These three are reset on each pass, so one member's formatting never
                            // carries over to the next row.
                            String prefix = "";
                            String color = "";
                            String suffix = "";
                            
                            // The owner check comes first, so if the viewer is also the owner they
                            // get the owner row and not the "(你)" row.
                            if (member.getUuid().equals(party.getOwnerUuid())) {
                                // 房主
                                prefix = "  §6★ §e[房主] §a";
                                // Each color value repeats the code that its prefix already ends
                                // with, so the name keeps the same color as the row label.
                                color = "§a";
                                suffix = " §e(房主)";
                            } else if (member.getUuid().equals(player.m_20148_())) {
                                // 自己
                                prefix = "  §f" + index++ + ". §a";
                                // Only the non-owner branches post-increment index. For example,
                                // with members iterated as owner, self, other, the rows are the
                                // starred owner row, "1. self (你)" and "2. other". Numbering
                                // follows the iteration order of getMembers().values().
                                color = "§a";
                                suffix = " §7(你)";
                            } else {
                                // 其他成员
                                prefix = "  §f" + index++ + ". §f";
                                color = "§f";
                                suffix = "";
                            }
                            
                            // One chat line per member, built as prefix, color, name and suffix.
                            player.m_213846_(Component.m_237113_(
                                prefix + color + member.getName() + suffix
                            ));
                        }
                        player.m_213846_(Component.m_237113_("\u00a76\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"));
                        
                        // Reached after the closing separator line, and signals that the list was
                        // shown.
                        return 1;
                    });
        }
        
        /**
         * The target must resolve to an online ServerPlayer through EntityArgument before
         * invitePlayer is ever called.
         */
        private static LiteralArgumentBuilder<CommandSourceStack> invite() {
            return Commands.m_82127_("invite")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .executes(context -> {
                                ServerPlayer inviter = context.getSource().m_81375_();
                                // The parsed target is read back as a ServerPlayer from the same
                                // "player" argument name used in the node above.
                                ServerPlayer target = EntityArgument.m_91474_(context, "player");
                                
                                // Only the target's name string from m_6302_ is passed, not the
                                // player object, so PartyManager resolves the invitee by that
                                // name.
                                String result = PartyManager.getInstance().invitePlayer(inviter, target.m_6302_());
                                inviter.m_213846_(Component.m_237113_(result));
                                return 1;
                            })
                    );
        }
        
        /**
         * Same argument shape as invite(): the sender is treated as the current owner, and the
         * outcome text comes from PartyManager.
         */
        private static LiteralArgumentBuilder<CommandSourceStack> transfer() {
            return Commands.m_82127_("transfer")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .executes(context -> {
                                ServerPlayer owner = context.getSource().m_81375_();
                                ServerPlayer target = EntityArgument.m_91474_(context, "player");
                                
                                // As with invite, ownership moves by the target's name, and the
                                // reply goes only to the sender.
                                String result = PartyManager.getInstance().transferOwnership(owner, target.m_6302_());
                                owner.m_213846_(Component.m_237113_(result));
                                return 1;
                            })
                    );
        }
        
        /**
         * Whether the sender may kick, and whether the target is a member, are both settled by
         * kickMember; this lambda only shows the sender the result.
         */
        private static LiteralArgumentBuilder<CommandSourceStack> kick() {
            return Commands.m_82127_("kick")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .executes(context -> {
                                ServerPlayer owner = context.getSource().m_81375_();
                                ServerPlayer target = EntityArgument.m_91474_(context, "player");
                                
                                // Passes the target's name from m_6302_, so kicking works on the
                                // party member entry matched by that name.
                                String result = PartyManager.getInstance().kickMember(owner, target.m_6302_());
                                owner.m_213846_(Component.m_237113_(result));
                                return 1;
                            })
                    );
        }
        
        /**
         * The greedy string consumes everything after "chat", spaces included. For example, chat
         * hello all yields the message hello all.
         */
        private static LiteralArgumentBuilder<CommandSourceStack> chat() {
            return Commands.m_82127_("chat")
                    .then(Commands.m_82129_("message", StringArgumentType.greedyString())
                            .executes(context -> {
                                ServerPlayer player = context.getSource().m_81375_();
                                // No length or emptiness check is done here; the raw remaining
                                // text goes to PartyManager.
                                String message = StringArgumentType.getString(context, "message");

                                // No reply is shown to the sender here: any delivery or error
                                // feedback is left to sendChatMessage, and the command returns 1
                                // either way.
                                PartyManager.getInstance().sendChatMessage(player, message);
                                return 1;
                            })
                    );
        }
    }
    
    /**
     * 歌曲推荐命令
     */
    public static class SongRecommendCommand {
        
        /**
         * Parses a long song ID and then a target player, then hands the network lookup to a
         * background task so command execution does not wait on it.
         */
        public static LiteralArgumentBuilder<CommandSourceStack> register(CommandDispatcher<CommandSourceStack> dispatcher) {
            return Commands.m_82127_("post")
                    // /iwms post <songid> <player>
                    .then(Commands.m_82129_("songid", LongArgumentType.longArg())
                            .suggests((context, builder) -> {
                                // 从搜索缓存中获取歌曲建议
                                var results = SearchResultCache.getInstance().getResults();
                                // Suggestions are rebuilt from SearchResultCache on every
                                // completion request. Each cached result offers its ID, with an
                                // "artist - name" tooltip.
                                for (SearchResultCache.SongResult result : results) {
                                    // Suggestions are only hints: the argument is a plain longArg,
                                    // so any long ID is accepted, including one that is not in the
                                    // cache.
                                    String suggestion = String.valueOf(result.id);
                                    builder.suggest(suggestion, Component.m_237113_(result.artist + " - " + result.name));
                                }
                                // Completes the suggestions right away; no lookup is done while
                                // the player is typing.
                                return builder.buildFuture();
                            })
                            .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                    .executes(context -> {
                                        // The sender, the ID and the target are all resolved
                                        // before the async task starts, so argument errors are
                                        // reported by the command system and not by the task.
                                        ServerPlayer sender = context.getSource().m_81375_();
                                        // The ID is kept as a long for the packet and turned into
                                        // a String only for the MusicService call.
                                        long songId = LongArgumentType.getLong(context, "songid");
                                        ServerPlayer target = EntityArgument.m_91474_(context, "player");
                                        
                                        // Both names are read here on the command thread, when
                                        // the command ran.
                                        String senderName = sender.m_6302_();
                                        // targetName is used only in the immediate progress
                                        // message below; senderName travels into the packet.
                                        String targetName = target.m_6302_();
                                        
                                        // 异步获取歌曲详情并发送
                                        CompletableFuture.runAsync(() -> {
                                            // Everything from the lookup to sending the packet
                                            // runs inside this try, so a failure at any step
                                            // becomes one "出错" message to the sender.
                                            try {
                                                // Runs on the CompletableFuture default async
                                                // executor, not the command thread, because runAsync
                                                // is given no executor.
                                                NeteaseMusicApi.ApiResponse response = MusicService.getSongDetail(String.valueOf(songId));
                                                // Both a null response and a response with no data
                                                // lead to the "获取歌曲信息失败" message.
                                                if (response != null && response.getData() != null) {
                                                    // 获取歌曲信息
                                                    JsonElement dataElement = response.getData();
                                                    JsonArray songs = null;

                                                    // Two payload shapes are accepted: an object whose
                                                    // "songs" member holds the array, or a bare array of
                                                    // songs. Any other shape leaves songs null.
                                                    if (dataElement.isJsonObject()) {
                                                        // Gson's getAsJsonArray returns null when "songs" is
                                                        // absent, which then falls through to the not-found
                                                        // branch. A "songs" value that is not an array
                                                        // throws instead and reaches the catch.
                                                        songs = dataElement.getAsJsonObject().getAsJsonArray("songs");
                                                    } else if (dataElement.isJsonArray()) {
                                                        songs = dataElement.getAsJsonArray();
                                                    }

                                                    // An empty array is treated the same as a missing
                                                    // one, with the "未找到歌曲信息" message.
                                                    if (songs != null && songs.size() > 0) {
                                                        // Only the first entry is used, even if the lookup
                                                        // returned several songs.
                                                        JsonObject songObj = songs.get(0).getAsJsonObject();

                                                        // 读取歌曲名称和第一位歌手
                                                        String songName = songObj.has("name") ? songObj.get("name").getAsString() : "未知歌曲";
                                                        // Defaults to an empty artist when "ar" is missing
                                                        // or empty, so the packet always gets a non-null
                                                        // string.
                                                        String artistName = "";
                                                        if (songObj.has("ar")) {
                                                            var artists = songObj.getAsJsonArray("ar");
                                                            if (artists != null && artists.size() > 0) {
                                                                // Takes only the first artist's name. For example,
                                                                // if "ar" is [{name:X},{name:Y}], artistName is X.
                                                                artistName = artists.get(0).getAsJsonObject().get("name").getAsString();
                                                            }
                                                        }

                                                        // 命令已在服务端执行：检查双方设置后直接通知目标玩家
                                                        if (!SocialSettingsManager.getInstance().isEnableSocial(sender.m_20148_())) {
                                                            // Settings are read only after the lookup has
                                                            // finished, so they reflect their values at that
                                                            // moment, not at the time the command ran.
                                                            sender.m_213846_(Component.m_237113_("§c[分享失败] 您已关闭社交功能"));
                                                        } else if (!SocialSettingsManager.getInstance().isReceiveMessages(target.m_20148_())) {
                                                            sender.m_213846_(Component.m_237113_("§c[分享失败] 对方已关闭消息接收"));
                                                        } else {
                                                            // The packet carries the sender's name, the numeric
                                                            // ID and the parsed song and artist names, and is
                                                            // addressed only to the target player.
                                                            NetworkHandler.sendToClient(new SongShareNotifyPacket(
                                                                senderName,
                                                                songId,
                                                                songName,
                                                                artistName
                                                            ), target);
                                                        }
                                                    } else {
                                                        // Also reached when the data element is neither an
                                                        // object nor an array.
                                                        sender.m_213846_(Component.m_237113_("§c[分享失败] 未找到歌曲信息"));
                                                    }
                                                } else {
                                                    // Covers a missing response or missing data; in both
                                                    // cases nothing is sent to the target.
                                                    sender.m_213846_(Component.m_237113_("§c[分享失败] 获取歌曲信息失败"));
                                                }
                                            } catch (Exception e) {
                                                // Catches any Exception thrown by the lookup or the
                                                // JSON access. The message text from the exception
                                                // is appended, and may be null for some exception
                                                // types.
                                                sender.m_213846_(Component.m_237113_("§c[分享失败] 获取歌曲信息时出错: " + e.getMessage()));
                                            }
                                        });
                                        
                                        // Shown as soon as the task has been scheduled, without
                                        // waiting for it, so it can appear before or after the
                                        // task's own outcome message.
                                        sender.m_213846_(Component.m_237113_("§7正在分享歌曲给 " + targetName + "..."));
                                        // Returns 1 right away; the async outcome is never
                                        // reflected in the command's result value.
                                        return 1;
                                    })
                            )
                    );
        }
    }
    
    /**
     * 设置命令组
     */
    public static class SettingsCommands {
        
        /**
         * Each toggle literal takes a Brigadier bool, so only true or false parse. The list child
         * only reads the settings.
         */
        public static LiteralArgumentBuilder<CommandSourceStack> register(CommandDispatcher<CommandSourceStack> dispatcher) {
            return Commands.m_82127_("setting")
                    // /iwms setting enableSocial <true/false>
                    .then(enableSocial())
                    // /iwms setting receiveMessages <true/false>
                    .then(receiveMessages())
                    // /iwms setting allowInfoGet <true/false>
                    .then(allowInfoGet())
                    // /iwms setting allowAutoPlay <true/false>
                    .then(allowAutoPlay())
                    // /iwms setting list
                    .then(list());
        }
        
        /**
         * All four toggle builders share one shape: parse a bool, set one field on the player's
         * settings object from getSettings, then show a confirmation.
         */
        private static LiteralArgumentBuilder<CommandSourceStack> enableSocial() {
            return Commands.m_82127_("enableSocial")
                    .then(Commands.m_82129_("value", BoolArgumentType.bool())
                            .executes(context -> {
                                ServerPlayer player = context.getSource().m_81375_();
                                boolean value = BoolArgumentType.getBool(context, "value");
                                
                                // The setter is called on the object returned by getSettings for
                                // this UUID; this code makes no separate save or store call.
                                SocialSettingsManager.getInstance().getSettings(player.m_20148_())
                                        .setEnableSocial(value);
                                
                                // The confirmation wording is chosen by the value: true gives 开启
                                // and false gives 关闭.
                                player.m_213846_(Component.m_237113_("§a[设置成功] 社交功能已" + (value ? "开启" : "关闭")));
                                return 1;
                            })
                    );
        }
        
        private static LiteralArgumentBuilder<CommandSourceStack> receiveMessages() {
            return Commands.m_82127_("receiveMessages")
                    .then(Commands.m_82129_("value", BoolArgumentType.bool())
                            .executes(context -> {
                                ServerPlayer player = context.getSource().m_81375_();
                                boolean value = BoolArgumentType.getBool(context, "value");
                                
                                SocialSettingsManager.getInstance().getSettings(player.m_20148_())
                                        .setReceiveMessages(value);
                                
                                player.m_213846_(Component.m_237113_("§a[设置成功] 接收消息设置已" + (value ? "开启" : "关闭")));
                                return 1;
                            })
                    );
        }
        
        private static LiteralArgumentBuilder<CommandSourceStack> allowInfoGet() {
            return Commands.m_82127_("allowInfoGet")
                    .then(Commands.m_82129_("value", BoolArgumentType.bool())
                            .executes(context -> {
                                ServerPlayer player = context.getSource().m_81375_();
                                boolean value = BoolArgumentType.getBool(context, "value");
                                
                                SocialSettingsManager.getInstance().getSettings(player.m_20148_())
                                        .setAllowInfoGet(value);
                                
                                player.m_213846_(Component.m_237113_("§a[设置成功] 信息查询权限已" + (value ? "开启" : "关闭")));
                                return 1;
                            })
                    );
        }
        
        private static LiteralArgumentBuilder<CommandSourceStack> allowAutoPlay() {
            return Commands.m_82127_("allowAutoPlay")
                    .then(Commands.m_82129_("value", BoolArgumentType.bool())
                            .executes(context -> {
                                ServerPlayer player = context.getSource().m_81375_();
                                boolean value = BoolArgumentType.getBool(context, "value");
                                
                                SocialSettingsManager.getInstance().getSettings(player.m_20148_())
                                        .setAllowAutoPlay(value);
                                
                                player.m_213846_(Component.m_237113_("§a[设置成功] 自动播放已" + (value ? "开启" : "关闭")));
                                return 1;
                            })
                    );
        }
        
        /**
         * Reads all four flags from one getSettings call, so the lines shown come from the same
         * settings object.
         */
        private static LiteralArgumentBuilder<CommandSourceStack> list() {
            return Commands.m_82127_("list")
                    .executes(context -> {
                        ServerPlayer player = context.getSource().m_81375_();
                        SocialSettingsManager.SocialSettings settings = SocialSettingsManager.getInstance()
                                .getSettings(player.m_20148_());
                        
                        // The empty first line separates the block from earlier chat output.
                        player.m_213846_(Component.m_237113_(""));
                        player.m_213846_(Component.m_237113_("§b===== 社交设置 ====="));
                        player.m_213846_(Component.m_237113_("§e社交功能: §f" + (settings.isEnableSocial() ? "§a开启" : "§c关闭")));
                        player.m_213846_(Component.m_237113_("§e接收消息: §f" + (settings.isReceiveMessages() ? "§a开启" : "§c关闭")));
                        player.m_213846_(Component.m_237113_("§e允许查询: §f" + (settings.isAllowInfoGet() ? "§a开启" : "§c关闭")));
                        player.m_213846_(Component.m_237113_("§e自动播放: §f" + (settings.isAllowAutoPlay() ? "§a开启" : "§c关闭")));
                        player.m_213846_(Component.m_237113_("§b=================="));
                        
                        return 1;
                    });
        }
    }
    
    /**
     * 帮助命令
     */
    public static class HelpCommands {
        
        /**
         * Keys are "", "party", "post" and "setting"; the empty key holds the main page. The map
         * is written only in the static block below and is only read afterwards.
         */
        private static final Map<String, String> HELP_MAP = new HashMap<>();
        
        static {
            // 主帮助页面
            HELP_MAP.put("", 
                "§6===== IWM 社交命令帮助 =====\n" +
                "§e使用 §f/iwms help <命令> §e查看详细用法\n" +
                "§a---------------------------\n" +
                "§f歌房管理:\n" +
                "§e  iwms party create <房间ID> [密码]  §7- 创建歌房\n" +
                "§e  iwms party join <房间ID> [密码]    §7- 加入歌房\n" +
                "§e  iwms party leave                   §7- 离开歌房\n" +
                "§e  iwms party dismiss                 §7- 解散歌房\n" +
                "§e  iwms party list                    §7- 查看歌房成员\n" +
                "§e  iwms party invite <玩家>           §7- 邀请玩家\n" +
                "§e  iwms party transfer <玩家>         §7- 转让房主\n" +
                "§e  iwms party kick <玩家>             §7- 踢出成员\n" +
                "§e  iwms party chat <消息>             §7- 歌房聊天\n" +
                "§a---------------------------\n" +
                "§f音乐分享:\n" +
                "§e  iwms post                          §7- 分享当前歌曲\n" +
                "§a---------------------------\n" +
                "§f设置管理:\n" +
                "§e  iwms setting social <on/off>       §7- 开关社交功能\n" +
                "§e  iwms setting message <on/off>      §7- 开关接收消息\n" +
                "§e  iwms setting info <on/off>         §7- 开关允许查询\n" +
                "§e  iwms setting autoplay <on/off>     §7- 开关自动播放\n" +
                "§e  iwms setting list                  §7- 查看所有设置\n"
            );
            
            // 歌房命令帮助
            HELP_MAP.put("party", 
                "§6===== 歌房管理 =====\n" +
                "§f用法: §e/iwms party <子命令>\n" +
                "§a---------------------------\n" +
                "§7子命令:\n" +
                "  §fcreate <房间ID> [密码] §7- 创建歌房\n" +
                "  §fjoin <房间ID> [密码]   §7- 加入歌房\n" +
                "  §fleave                  §7- 离开歌房\n" +
                "  §fdismiss                §7- 解散歌房（仅房主）\n" +
                "  §flist                   §7- 查看歌房成员\n" +
                "  §finvite <玩家>          §7- 邀请玩家（仅房主）\n" +
                "  §ftransfer <玩家>        §7- 转让房主（仅房主）\n" +
                "  §fkick <玩家>            §7- 踢出成员（仅房主）\n" +
                "  §fchat <消息>            §7- 歌房聊天\n" +
                "§7示例:\n" +
                "  §e/iwms party create myroom\n" +
                "  §e/iwms party create myroom 123456\n" +
                "  §e/iwms party join myroom\n" +
                "  §e/iwms party join myroom 123456\n" +
                "  §e/iwms party list\n" +
                "  §e/iwms party chat 大家好\n" +
                "§7说明: 房间ID和密码只能包含字母和数字"
            );
            
            // post帮助
            HELP_MAP.put("post", 
                "§6===== 分享歌曲 =====\n" +
                "§f用法: §e/iwms post\n" +
                "§a---------------------------\n" +
                "§7描述: 分享当前播放的歌曲给其他玩家\n" +
                "§7示例:\n" +
                "  §e/iwms post\n" +
                "§7说明: 收到分享的玩家可以点击直接播放"
            );
            
            // setting帮助
            HELP_MAP.put("setting", 
                "§6===== 设置管理 =====\n" +
                "§f用法: §e/iwms setting <子命令>\n" +
                "§a---------------------------\n" +
                "§7子命令:\n" +
                "  §fsocial <on/off>  §7- 开关社交功能\n" +
                "  §fmessage <on/off> §7- 开关接收消息\n" +
                "  §finfo <on/off>    §7- 开关允许查询\n" +
                "  §fautoplay <on/off>§7- 开关自动播放\n" +
                "  §flist             §7- 查看所有设置\n" +
                "§7示例:\n" +
                "  §e/iwms setting social on\n" +
                "  §e/iwms setting message off\n" +
                "  §e/iwms setting list\n" +
                "§7说明: 设置会持久化保存"
            );
        }
        
        /**
         * Takes no dispatcher, unlike the other groups. Bare help shows the main page, and help
         * <command> looks up a detail page.
         */
        public static LiteralArgumentBuilder<CommandSourceStack> register() {
            return Commands.m_82127_("help")
                    .executes(HelpCommands::help)
                    .then(Commands.m_82129_("command", StringArgumentType.string())
                            .suggests((context, builder) -> {
                                // These three suggestions match the non-empty map keys. Typing
                                // another word still parses and then hits the not-found branch of
                                // helpDetail.
                                builder.suggest("party");
                                builder.suggest("post");
                                builder.suggest("setting");
                                return builder.buildFuture();
                            })
                            .executes(HelpCommands::helpDetail)
                    );
        }
        
        // 显示主帮助页面
        private static int help(CommandContext<CommandSourceStack> context) {
            // Replies go to the command source, not to a resolved player, so help also works for
            // sources that are not players.
            CommandSourceStack source = context.getSource();
            // The empty key always exists after class loading, so helpText is the main page here.
            String helpText = HELP_MAP.get("");
            
            // The Component is created inside the supplier, and false is passed as the second
            // argument.
            source.m_288197_(() -> Component.m_237113_(helpText), false);
            
            return 1;
        }
        
        // 显示详细帮助信息
        private static int helpDetail(CommandContext<CommandSourceStack> context) {
            CommandSourceStack source = context.getSource();
            // Lowercasing makes lookups case-insensitive against the all-lowercase keys. For
            // example, help Party finds the "party" page.
            String command = StringArgumentType.getString(context, "command").toLowerCase();
            // Returns null for any word that is not a key, including "help" itself.
            String helpText = HELP_MAP.get(command);
            
            // Null means no page exists; the else branch echoes the lowercased word back in the
            // error.
            if (helpText != null) {
                source.m_288197_(() -> Component.m_237113_(helpText), false);
            } else {
                // The error names the word as lowercased, and points the user to the main help
                // page.
                source.m_288197_(() -> Component.m_237113_(
                    "§c未找到命令 '" + command + "' 的帮助信息\n" +
                    "§e使用 /iwms help 查看所有命令"
                ), false);
            }
            // Returns 1 even when no page was found, so a failed lookup is reported only through
            // the text.
            return 1;
        }
    }
}
