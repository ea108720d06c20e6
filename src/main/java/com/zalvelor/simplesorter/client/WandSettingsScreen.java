/*
 * Settings editor for the sorting wand, working on a local SortingWandSettings read from the stack
 * when the screen is built. Each button replaces that field with the value from a with, next or
 * previous method and then calls rebuildButtons. That method clears and recreates every widget, so
 * labels, colours and selection markers follow the new state. Edits leave the screen only through
 * save or run. Both write the settings to the item in the stored hand and send a payload; cancel
 * and plain closing throw the edits away. Everything is laid out on a fixed 410 by 322 panel
 * centred on screen.
 */
package com.zalvelor.simplesorter.client;

import com.zalvelor.simplesorter.network.ClientNetwork;
import com.zalvelor.simplesorter.network.WandActionPayload;
import com.zalvelor.simplesorter.network.WandSettingsPayload;
import com.zalvelor.simplesorter.settings.SortingMode;
import com.zalvelor.simplesorter.settings.SortingWandSettings;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

public class WandSettingsScreen extends Screen {
    private static final int PANEL_WIDTH = 410;
    private static final int PANEL_HEIGHT = 322;
    private static final int BUTTON_HEIGHT = 20;

    /**
     * All colours are ARGB with full alpha, passed straight to fill and text calls.
     */
    private static final int BACKGROUND = 0xFF070503;
    private static final int PANEL_DARK = 0xFF18140F;
    private static final int PANEL_MID = 0xFF221C14;
    private static final int CARD = 0xFF17130F;
    private static final int CARD_HOVER = 0xFF2B241A;
    private static final int OUTLINE = 0xFF7B6040;

    private static final int TEXT = 0xFFEDE2CC;
    private static final int MUTED = 0xFFA79D8F;
    private static final int DIM = 0xFF786F63;

    private static final int GOLD = 0xFFFFC45E;
    private static final int GREEN = 0xFF78E083;
    private static final int RED = 0xFFFF7777;
    private static final int BLUE = 0xFF79CCFF;
    private static final int PINK = 0xFFFF93DA;

    /**
     * The hand is fixed when the screen opens. Save and run look up the stack in this hand again
     * at the moment they write.
     */
    private final InteractionHand hand;
    /**
     * Working copy that every button reassigns; the held item only changes through save or run.
     */
    private SortingWandSettings settings;

    public WandSettingsScreen(ItemStack stack, InteractionHand hand) {
        super(Component.translatable("screen.simplesorter.wand_settings.title"));
        this.hand = hand;
        this.settings = SortingWandSettings.readFrom(stack);
    }

    @Override
    protected void init() {
        // init runs when the screen opens and again on resize, so widget positions are recomputed
        // for the new size.
        rebuildButtons();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Replaces the default background with an opaque fill.
        graphics.fill(0, 0, this.width, this.height, BACKGROUND);
    }

    private void rebuildButtons() {
        // Clearing first is required, because button callbacks call this method again. Without it,
        // every click would stack a second set of widgets on top of the old ones.
        this.clearWidgets();

        // Example: a 480-wide screen gives panelX 35. The inner area between left and right is
        // then 410 - 36 = 374 pixels wide.
        int panelX = (this.width - PANEL_WIDTH) / 2;
        int panelY = (this.height - PANEL_HEIGHT) / 2;
        int left = panelX + 18;
        int right = panelX + PANEL_WIDTH - 18;

        int modeY = panelY + 70;
        // Two columns with an 8-pixel gap: (374 - 8) / 2 = 183 pixels each. The second row of mode
        // buttons sits 25 pixels lower.
        int modeW = (right - left - 8) / 2;

        addRenderableWidget(modeButton(SortingMode.MATCH_EXISTING, left, modeY, modeW));
        addRenderableWidget(modeButton(SortingMode.SMART_CATEGORIES, left + modeW + 8, modeY, modeW));
        addRenderableWidget(modeButton(SortingMode.COMPACT_STACKS, left, modeY + 25, modeW));
        addRenderableWidget(modeButton(SortingMode.PLAYER_DEPOSIT, left + modeW + 8, modeY + 25, modeW));

        int radiusY = panelY + 156;
        addRenderableWidget(button(
                Component.literal("-"),
                left,
                radiusY,
                34,
                BUTTON_HEIGHT,
                BLUE,
                false,
                button -> {
                    settings = settings.previousRadius();
                    rebuildButtons();
                }
        ));
        // The middle label fills the space between the two 34-pixel buttons, with 8-pixel gaps:
        // 374 - 84 = 290 wide. Clicking it steps the radius up, like the plus button.
        addRenderableWidget(button(
                radiusLabel(),
                left + 42,
                radiusY,
                right - left - 84,
                BUTTON_HEIGHT,
                BLUE,
                true,
                button -> {
                    settings = settings.nextRadius();
                    rebuildButtons();
                }
        ));
        addRenderableWidget(button(
                Component.literal("+"),
                right - 34,
                radiusY,
                34,
                BUTTON_HEIGHT,
                BLUE,
                false,
                button -> {
                    settings = settings.nextRadius();
                    rebuildButtons();
                }
        ));

        int toggleY = panelY + 215;
        // Three toggles with 6-pixel gaps: (374 - 12) / 3 = 120 pixels each, after integer
        // truncation.
        int toggleW = (right - left - 12) / 3;
        // Each toggle's colour and selected flag follow its current state, so an enabled toggle
        // gets a green border and side bar.
        addRenderableWidget(button(
                tinyToggle("screen.simplesorter.wand_settings.show_radius.short", settings.showRadius()),
                left,
                toggleY,
                toggleW,
                BUTTON_HEIGHT,
                settings.showRadius() ? GREEN : RED,
                settings.showRadius(),
                button -> {
                    settings = settings.withShowRadius(!settings.showRadius());
                    rebuildButtons();
                }
        ));
        addRenderableWidget(button(
                tinyToggle("screen.simplesorter.wand_settings.highlight_chests.short", settings.showContainerHighlights()),
                left + toggleW + 6,
                toggleY,
                toggleW,
                BUTTON_HEIGHT,
                settings.showContainerHighlights() ? GREEN : RED,
                settings.showContainerHighlights(),
                button -> {
                    settings = settings.withShowContainerHighlights(!settings.showContainerHighlights());
                    rebuildButtons();
                }
        ));
        addRenderableWidget(button(
                tinyToggle("screen.simplesorter.wand_settings.transfer_fx.short", settings.showTransferParticles()),
                left + (toggleW + 6) * 2,
                toggleY,
                toggleW,
                BUTTON_HEIGHT,
                settings.showTransferParticles() ? GREEN : RED,
                settings.showTransferParticles(),
                button -> {
                    settings = settings.withShowTransferParticles(!settings.showTransferParticles());
                    rebuildButtons();
                }
        ));

        int actionY = panelY + 244;
        // Runs the selected mode with the current settings, then closes the screen.
        addRenderableWidget(button(
                Component.translatable("screen.simplesorter.wand_settings.run_selected"),
                left,
                actionY,
                118,
                BUTTON_HEIGHT,
                modeAccent(settings.mode()),
                true,
                button -> run(settings.mode(), true)
        ));
        // Always runs PLAYER_DEPOSIT, whatever mode is selected. The payload still carries the
        // edited settings, including their own mode.
        addRenderableWidget(button(
                Component.translatable("screen.simplesorter.wand_settings.deposit_now"),
                left + 126,
                actionY,
                126,
                BUTTON_HEIGHT,
                PINK,
                false,
                button -> run(SortingMode.PLAYER_DEPOSIT, true)
        ));
        // Save closes the screen, while reload saves with reloadRules set and keeps the screen
        // open.
        addRenderableWidget(button(
                Component.translatable("screen.simplesorter.wand_settings.save"),
                right - 86,
                actionY,
                86,
                BUTTON_HEIGHT,
                GREEN,
                false,
                button -> {
                    save(false);
                    onClose();
                }
        ));

        int bottomY = panelY + PANEL_HEIGHT - 28;
        addRenderableWidget(button(
                Component.translatable("screen.simplesorter.wand_settings.defaults"),
                left,
                bottomY,
                86,
                BUTTON_HEIGHT,
                GOLD,
                false,
                button -> {
                    // Defaults only replace the local copy; nothing is written until save or run.
                    settings = SortingWandSettings.defaults();
                    rebuildButtons();
                }
        ));
        addRenderableWidget(button(
                Component.translatable("screen.simplesorter.wand_settings.reload"),
                left + 94,
                bottomY,
                104,
                BUTTON_HEIGHT,
                BLUE,
                false,
                button -> save(true)
        ));
        // Cancel closes without writing or sending anything, so all edits since opening are lost.
        addRenderableWidget(button(
                Component.translatable("gui.cancel"),
                right - 72,
                bottomY,
                72,
                BUTTON_HEIGHT,
                RED,
                false,
                button -> onClose()
        ));
    }

    private StyledButton modeButton(SortingMode mode, int x, int y, int w) {
        // The button whose mode matches the current settings gets the selected border and second
        // accent bar.
        boolean selected = settings.mode() == mode;
        return button(
                Component.translatable(mode.translationKey()),
                x,
                y,
                w,
                BUTTON_HEIGHT,
                modeAccent(mode),
                selected,
                button -> {
                    settings = settings.withMode(mode);
                    rebuildButtons();
                }
        );
    }

    private StyledButton button(Component label, int x, int y, int w, int h, int accent, boolean selected, Press press) {
        return new StyledButton(x, y, w, h, label, accent, selected, press);
    }

    private Component radiusLabel() {
        return Component.translatable("screen.simplesorter.wand_settings.radius_value", settings.radius());
    }

    /**
     * Builds "label on" or "label off", with only the state word coloured green or red.
     */
    private Component tinyToggle(String key, boolean enabled) {
        return Component.translatable(key)
                .append(Component.literal(" "))
                .append(Component.translatable(enabled
                        ? "screen.simplesorter.wand_settings.on"
                        : "screen.simplesorter.wand_settings.off")
                        .withStyle(enabled ? ChatFormatting.GREEN : ChatFormatting.RED));
    }

    /**
     * The local write updates the held item at once. The payload is sent even when there is no
     * player and the local write was skipped.
     */
    private void save(boolean reloadRules) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            ItemStack stack = minecraft.player.getItemInHand(hand);
            settings.writeTo(stack);
        }
        ClientNetwork.send(WandSettingsPayload.save(hand, settings, reloadRules));
    }

    /**
     * The action mode travels apart from the settings so that the deposit button can run
     * PLAYER_DEPOSIT without changing the saved mode.
     */
    private void run(SortingMode actionMode, boolean closeAfter) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            ItemStack stack = minecraft.player.getItemInHand(hand);
            settings.writeTo(stack);
        }
        ClientNetwork.send(WandActionPayload.run(hand, settings, actionMode));
        if (closeAfter) {
            onClose();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Draws the panel and its text first, then calls super last so the widgets are drawn on
        // top of the panel.
        graphics.fill(0, 0, this.width, this.height, BACKGROUND);

        int panelX = (this.width - PANEL_WIDTH) / 2;
        int panelY = (this.height - PANEL_HEIGHT) / 2;
        int left = panelX + 18;
        int right = panelX + PANEL_WIDTH - 18;

        drawPanel(graphics, panelX, panelY);

        graphics.text(this.font, this.title, panelX + 18, panelY + 13, TEXT, false);
        graphics.text(this.font, Component.translatable("screen.simplesorter.wand_settings.subtitle"),
                panelX + 18, panelY + 28, MUTED, false);

        // The badge starts at right - 132 and is 114 wide, so it ends exactly at the right inset.
        drawModeBadge(graphics, right - 132, panelY + 13, 114, Component.translatable(settings.mode().translationKey()), modeAccent(settings.mode()));

        // Section labels sit about 19 pixels above their widget rows: 51 above 70, 140 above 156,
        // 199 above 215.
        drawSectionLabel(graphics, Component.translatable("screen.simplesorter.wand_settings.section.behavior"), left, panelY + 51, modeAccent(settings.mode()));
        // The mode description card at +121 sits just below the second mode row, which ends at 70
        // + 25 + 20 = 115.
        drawModeInfo(graphics, left, panelY + 121, right - left);

        drawSectionLabel(graphics, Component.translatable("screen.simplesorter.wand_settings.section.radius"), left, panelY + 140, BLUE);
        drawRadiusScale(graphics, left, panelY + 184, right - left);

        drawSectionLabel(graphics, Component.translatable("screen.simplesorter.wand_settings.section.visuals"), left, panelY + 199, GREEN);
        drawKeybindInfo(graphics, left, panelY + 236, right - left);

        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void drawPanel(GuiGraphicsExtractor graphics, int x, int y) {
        // Layered fills, each drawn over the one before it: a 4-pixel black frame, a 1-pixel
        // outline, the dark body, a header band down to y + 47, a lighter body below it, a gold
        // left stripe, a dark right stripe, and a gold divider line at y + 47.
        graphics.fill(x - 4, y - 4, x + PANEL_WIDTH + 4, y + PANEL_HEIGHT + 4, 0xFF000000);
        graphics.fill(x - 1, y - 1, x + PANEL_WIDTH + 1, y + PANEL_HEIGHT + 1, OUTLINE);
        graphics.fill(x, y, x + PANEL_WIDTH, y + PANEL_HEIGHT, PANEL_DARK);
        graphics.fill(x + 1, y + 1, x + PANEL_WIDTH - 1, y + 47, 0xFF2D2216);
        graphics.fill(x + 1, y + 47, x + PANEL_WIDTH - 1, y + PANEL_HEIGHT - 1, PANEL_MID);
        graphics.fill(x + 7, y + 50, x + 10, y + PANEL_HEIGHT - 8, GOLD);
        graphics.fill(x + PANEL_WIDTH - 10, y + 50, x + PANEL_WIDTH - 7, y + PANEL_HEIGHT - 8, 0xFF463222);
        graphics.fill(x + 18, y + 47, x + PANEL_WIDTH - 18, y + 48, GOLD);
    }

    private void drawSectionLabel(GuiGraphicsExtractor graphics, Component label, int x, int y, int accent) {
        graphics.text(this.font, label, x, y, accent, false);
        // The underline is a fixed 118 pixels wide. Its colour is the accent at alpha 102, about
        // 40% opacity.
        graphics.fill(x, y + 11, x + 118, y + 12, withAlpha(accent, 102));
    }

    private void drawModeInfo(GuiGraphicsExtractor graphics, int x, int y, int w) {
        graphics.fill(x, y, x + w, y + 24, CARD);
        graphics.fill(x + 1, y + 1, x + w - 1, y + 23, 0xFF261F17);
        graphics.fill(x + 2, y + 2, x + 5, y + 22, modeAccent(settings.mode()));
        graphics.text(this.font, Component.translatable(settings.mode().descriptionKey()), x + 12, y + 8, MUTED, false);
    }

    private void drawModeBadge(GuiGraphicsExtractor graphics, int x, int y, int w, Component label, int accent) {
        graphics.fill(x, y, x + w, y + 18, 0xFF100D09);
        graphics.fill(x + 1, y + 1, x + w - 1, y + 17, 0xFF2A2117);
        graphics.fill(x + 1, y + 1, x + 4, y + 17, accent);
        // The text is centred 2 pixels right of the badge's middle to balance the 3-pixel accent
        // bar on the left.
        graphics.centeredText(this.font, label, x + w / 2 + 2, y + 5, TEXT);
    }

    private void drawRadiusScale(GuiGraphicsExtractor graphics, int x, int y, int w) {
        graphics.fill(x, y, x + w, y + 4, 0xFF15110D);
        graphics.fill(x + 1, y + 1, x + w - 1, y + 3, 0xFF413626);

        int[] steps = SortingWandSettings.RADIUS_STEPS;
        for (int i = 0; i < steps.length; i++) {
            // Markers are spread over w - 4, so the last 4-pixel marker ends flush with the right
            // edge. Example: with w = 374 and five steps, the offsets are 0, 92, 185, 277 and 370.
            int px = x + (int) ((w - 4) * ((double) i / (steps.length - 1)));
            // A marker is highlighted only when the radius equals that step exactly.
            boolean selected = steps[i] == settings.radius();
            int color = selected ? BLUE : DIM;
            graphics.fill(px, y - 4, px + 4, y + 8, color);
            graphics.centeredText(this.font, Component.literal(String.valueOf(steps[i])), px + 2, y + 12, color);
        }
    }

    private void drawKeybindInfo(GuiGraphicsExtractor graphics, int x, int y, int w) {
        // Shows the keys as currently bound, so the text follows any rebinding.
        Component open = ClientKeyMappings.OPEN_SETTINGS.getTranslatedKeyMessage();
        Component sort = ClientKeyMappings.QUICK_SORT.getTranslatedKeyMessage();
        Component line = Component.translatable(
                "screen.simplesorter.wand_settings.keys.line",
                open,
                sort
        );
        graphics.text(this.font, line, x, y, MUTED, false);
    }

    private int modeAccent(SortingMode mode) {
        // This switch expression names every mode and has no default, so adding a mode without a
        // case here is a compile error.
        return switch (mode) {
            case MATCH_EXISTING -> GREEN;
            case SMART_CATEGORIES -> GOLD;
            case COMPACT_STACKS -> BLUE;
            case PLAYER_DEPOSIT -> PINK;
        };
    }

    private static int withAlpha(int rgb, int alpha) {
        // Replaces the top byte with the given alpha. Example: GREEN with alpha 102 becomes
        // 0x6678E083.
        return (alpha << 24) | (rgb & 0x00FFFFFF);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running behind the screen, even in singleplayer.
        return false;
    }

    @FunctionalInterface
    private interface Press {
        void onPress(StyledButton button);
    }

    /**
     * Inner, not static, because it draws its label with the enclosing screen's font.
     */
    private final class StyledButton extends AbstractButton {
        private final int accent;
        /**
         * Fixed when the button is created; a change of state only shows because rebuildButtons
         * replaces every button.
         */
        private final boolean selected;
        private final Press press;

        private StyledButton(int x, int y, int width, int height, Component message, int accent, boolean selected, Press press) {
            super(x, y, width, height, message);
            this.accent = accent;
            this.selected = selected;
            this.press = press;
        }

        @Override
        public void onPress(InputWithModifiers input) {
            this.press.onPress(this);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            boolean hovered = this.isHoveredOrFocused();
            int x = this.getX();
            int y = this.getY();
            int bg = hovered ? CARD_HOVER : CARD;
            int border = this.selected ? accent : OUTLINE;
            // Inactive buttons use DIM; otherwise selected buttons use white and the rest use
            // TEXT.
            int textColor = this.active ? (this.selected ? 0xFFFFFFFF : TEXT) : DIM;

            // The border fills the whole rectangle, then the background is drawn 1 pixel inside
            // it, leaving a 1-pixel frame. A 3-pixel accent bar sits on the left, with a matching
            // bar on the right when the button is selected.
            graphics.fill(x, y, x + this.getWidth(), y + this.getHeight(), border);
            graphics.fill(x + 1, y + 1, x + this.getWidth() - 1, y + this.getHeight() - 1, bg);
            graphics.fill(x + 2, y + 2, x + 5, y + this.getHeight() - 2, accent);
            if (this.selected) {
                graphics.fill(x + this.getWidth() - 5, y + 2, x + this.getWidth() - 2, y + this.getHeight() - 2, accent);
            }

            // The label is centred for an 8-pixel font height. For the 20-pixel buttons here, the
            // text starts 6 pixels below the top.
            graphics.centeredText(
                    WandSettingsScreen.this.font,
                    this.getMessage(),
                    x + this.getWidth() / 2,
                    y + (this.getHeight() - 8) / 2,
                    textColor
            );
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            this.defaultButtonNarrationText(output);
        }
    }
}
