/*
 * Draws a floating round menu button near the top-left corner, kept clear of the safe insets, and
 * a card under it with a back-to-lobby row and a game-sound row. Tapping the button opens or
 * closes the card, and tapping the dimmed scrim closes it. The owner drives the menu through show,
 * which reads the saved language, sets the switch from the muted and supported flags and lays out
 * the views, and through hide and dismiss. Clicks never change sound state here: the sound row and
 * the switch run the toggle callback, or the unavailable one when sound is not supported, and the
 * owner calls show again to sync the switch. place recomputes the layout whenever the insets or
 * the size change.
 */
package com.eldenia.play;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/** Minimal native game menu: Back to lobby and a real Android switch for game sound. */
final class FloatingGameMenu extends FrameLayout {
    private static final int CREAM = 0xFFFFF4DC;
    private static final int CORAL = 0xFFF32643;
    private static final int GOLD = 0xFFFFDF7E;
    private static final int BROWN = 0xFF633B30;
    /**
     * Callbacks supplied by the owner, run from the back row and the sound controls.
     */
    private final Runnable back;
    private final Runnable toggle;
    private final Runnable unavailable;
    private final Typeface font;
    private final View scrim;
    private final Icon button;
    private final LinearLayout card;
    private final Switch sound;
    private final TextView soundHint;
    private TextView backLabel;
    private TextView soundLabel;
    private boolean muted;
    /**
     * Chooses whether a sound tap runs toggle or unavailable; set only by show.
     */
    private boolean supported;
    /**
     * True when the saved language is "hi"; selects every label and accessibility text.
     */
    private boolean hindi;
    private boolean expanded;
    /**
     * Safe-area insets in pixels; place adds them to the fixed dp margins.
     */
    private int insetLeft;
    private int insetTop;
    private int insetRight;

    FloatingGameMenu(Context context, Runnable back, Runnable toggle,
                     Runnable unavailable) {
        super(context);
        this.back = back;
        this.toggle = toggle;
        this.unavailable = unavailable;
        Typeface loadedFont;
        // createFromAsset throws a RuntimeException when the font asset cannot be read, so a
        // missing file falls back to the default typeface instead of failing construction.
        try {
            loadedFont = Typeface.createFromAsset(context.getAssets(), "www/assets/fonts/Fredoka.ttf");
        } catch (RuntimeException ignored) {
            loadedFont = Typeface.DEFAULT;
        }
        font = loadedFont;
        setClipChildren(false);
        // Only the container is excluded from accessibility; the button, rows and switch stay
        // reachable.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

        // Added first, so it sits below the button and the card and only takes taps outside them,
        // which collapse the menu.
        scrim = new View(context);
        scrim.setBackgroundColor(0x330B1430);
        scrim.setOnClickListener(view -> dismiss());
        addView(scrim, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        button = new Icon(context, "menu");
        button.setBackground(shape(CORAL, 24, GOLD, 2));
        button.setElevation(dp(7));
        button.setFocusable(true);
        button.setOnClickListener(view -> {
            if (expanded) dismiss();
            else expand();
        });
        addView(button, new LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.LEFT));

        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(8), dp(6), dp(8), dp(6));
        card.setBackground(shape(CREAM, 18, 0xFFFFDFA7, 1));
        card.setElevation(dp(12));
        // Collapses the menu before running back, so the menu is already closed when control
        // leaves.
        card.addView(action("back", "Back to lobby", view -> {
            dismiss();
            this.back.run();
        }));
        View divider = new View(context);
        divider.setBackgroundColor(0xFFEAD5BE);
        LinearLayout.LayoutParams dividerParams =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(1));
        dividerParams.setMargins(dp(10), 0, dp(10), 0);
        card.addView(divider, dividerParams);
        LinearLayout soundRow = action("sound", "Game sound", view -> {
            (supported ? this.toggle : this.unavailable).run();
        });
        // Child 1 is the labels column built by action (child 0 is the icon), so the hint appears
        // under the sound label.
        LinearLayout soundText = (LinearLayout) soundRow.getChildAt(1);
        soundHint = new TextView(context);
        soundHint.setTextColor(0xFF966C69);
        soundHint.setTextSize(10);
        soundHint.setTypeface(font);
        soundHint.setText("Update Android System WebView");
        // Hidden at first; show makes it visible only while sound is unsupported.
        soundHint.setVisibility(GONE);
        soundText.addView(soundHint);
        sound = new Switch(context);
        sound.setShowText(false);
        sound.setClickable(true);
        sound.setFocusable(true);
        sound.setThumbTintList(ColorStateList.valueOf(CREAM));
        // The empty state set matches every state, so it must come last: the track is coral when
        // checked and grey otherwise.
        sound.setTrackTintList(new ColorStateList(new int[][] {
                new int[] { android.R.attr.state_checked },
                new int[] {}
        }, new int[] { CORAL, 0xFFB3A3A0 }));
        sound.setContentDescription("Game sound");
        // The same dispatch as the row, so tapping the switch or its row behaves the same way.
        sound.setOnClickListener(view -> (supported ? this.toggle : this.unavailable).run());
        soundRow.addView(sound, new LinearLayout.LayoutParams(dp(52), dp(48)));
        card.addView(soundRow);
        addView(card, new LayoutParams(dp(282), LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT));
        // Starts collapsed and hidden until the first show call.
        dismiss();
        setVisibility(GONE);
    }

    /**
     * Builds a clickable row with an icon (child 0) and a weighted labels column (child 1) that
     * fills the rest of the width. The constructor depends on this child order.
     */
    private LinearLayout action(String symbol, String label,
                                View.OnClickListener listener) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(8), dp(3), dp(8), dp(3));
        row.setMinimumHeight(dp(52));
        row.setOnClickListener(listener);
        row.setFocusable(true);
        row.setContentDescription(label);
        Icon icon = new Icon(getContext(), symbol);
        icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(icon, new LinearLayout.LayoutParams(dp(31), dp(31)));
        LinearLayout labels = new LinearLayout(getContext());
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setPadding(dp(10), 0, dp(5), 0);
        TextView text = new TextView(getContext());
        text.setText(label);
        text.setTextSize(16);
        text.setTextColor(BROWN);
        text.setTypeface(font, Typeface.BOLD);
        text.setMaxLines(1);
        // Keeps the label views so language can change their text later.
        if (symbol.equals("back")) backLabel = text;
        else if (symbol.equals("sound")) soundLabel = text;
        labels.addView(text);
        row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    void show(boolean isMuted, boolean soundSupported) {
        language(getContext().getSharedPreferences("toro_connection", Context.MODE_PRIVATE)
                .getString("language", "en"));
        // Read before the view is made visible, so the menu collapses only on its first
        // appearance. A repeated show, for example after a sound toggle, leaves an open card open.
        boolean firstShow = getVisibility() != VISIBLE;
        muted = isMuted;
        supported = soundSupported;
        // Checked means sound on, so the switch shows the inverse of isMuted.
        sound.setChecked(!isMuted);
        sound.setEnabled(soundSupported);
        sound.setAlpha(soundSupported ? 1 : 0.5f);
        // setStateDescription exists only from API 30, so older devices get the switch without a
        // spoken state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            sound.setStateDescription(soundSupported
                    ? (isMuted ? (hindi ? "बंद" : "Off") : (hindi ? "चालू" : "On"))
                    : (hindi ? "उपलब्ध नहीं" : "Unavailable"));
        }
        soundHint.setVisibility(soundSupported ? GONE : VISIBLE);
        setVisibility(VISIBLE);
        bringToFront();
        // Runs after the view is visible so the margins match the current insets and width.
        place();
        if (firstShow) dismiss();
    }

    void hide() {
        dismiss();
        setVisibility(GONE);
    }

    /**
     * Any value other than "hi", including null, gives English. The null guards let this run
     * before the labels exist.
     */
    void language(String language) {
        hindi = "hi".equals(language);
        if (backLabel != null) {
            backLabel.setText(hindi ? "लॉबी पर वापस" : "Back to lobby");
            backLabel.setTypeface(hindi ? Typeface.DEFAULT : font, Typeface.BOLD);
            ((View) backLabel.getParent().getParent()).setContentDescription(backLabel.getText());
        }
        if (soundLabel != null) {
            soundLabel.setText(hindi ? "गेम की आवाज़" : "Game sound");
            soundLabel.setTypeface(hindi ? Typeface.DEFAULT : font, Typeface.BOLD);
            ((View) soundLabel.getParent().getParent()).setContentDescription(soundLabel.getText());
            if (sound != null) sound.setContentDescription(soundLabel.getText());
        }
        if (soundHint != null) {
            soundHint.setText(hindi
                    ? "Android System WebView अपडेट करें"
                    : "Update Android System WebView");
        }
    }

    /**
     * A stale expanded flag does not count while the whole overlay is hidden.
     */
    boolean isExpanded() {
        return expanded && getVisibility() == VISIBLE;
    }

    void dismiss() {
        expanded = false;
        if (card != null) {
            // Cancels a running fade-in so it cannot keep changing a card that is now gone.
            card.animate().cancel();
            card.setVisibility(GONE);
        }
        scrim.setVisibility(GONE);
        button.symbol = "menu";
        button.invalidate();
        button.setContentDescription(hindi ? "गेम का मेन्यू खोलें" : "Open game menu");
    }

    private void expand() {
        expanded = true;
        scrim.setVisibility(VISIBLE);
        card.setVisibility(VISIBLE);
        button.symbol = "close";
        button.invalidate();
        button.setContentDescription(hindi ? "गेम का मेन्यू बंद करें" : "Close game menu");
        // Resets alpha and offset first, so the card appears fully in place when system animations
        // are disabled.
        card.setAlpha(1);
        card.setTranslationY(0);
        if (ValueAnimator.areAnimatorsEnabled()) {
            card.setAlpha(0);
            card.setTranslationY(-dp(6));
            // Starts 6dp higher and transparent, then slides down and fades in over 170 ms.
            card.animate().alpha(1).translationY(0).setDuration(170).start();
        }
        // Moves focus to the back row for keyboard and accessibility users.
        card.getChildAt(0).requestFocus();
    }

    void safeInsets(int left, int top, int right) {
        insetLeft = left;
        insetTop = top;
        insetRight = right;
        place();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        place();
    }

    /**
     * Example at density 2 with insets 0/48/0: the button margins are left 24 and top 20+48=68,
     * and the card top is 68+112=180. With a width of 720px the card width is min(564, max(480,
     * 672)) = 564px (282dp). At a width of 400px the result is 480px, because the card never goes
     * below 240dp even if that exceeds the space. Before the first layout getWidth is 0, which
     * also gives 240dp.
     */
    private void place() {
        LayoutParams buttonParams = (LayoutParams) button.getLayoutParams();
        buttonParams.leftMargin = insetLeft + dp(12);
        buttonParams.topMargin = insetTop + dp(10);
        button.setLayoutParams(buttonParams);
        LayoutParams cardParams = (LayoutParams) card.getLayoutParams();
        cardParams.leftMargin = buttonParams.leftMargin;
        cardParams.topMargin = buttonParams.topMargin + dp(56);
        cardParams.width = Math.min(dp(282), Math.max(dp(240), getWidth() - insetLeft - insetRight - dp(24)));
        card.setLayoutParams(cardParams);
    }

    private GradientDrawable shape(int color, int radius, int stroke, int strokeDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(strokeDp), stroke);
        return drawable;
    }

    /**
     * Rounds to whole pixels. At density 2.625, dp(7) = round(18.375) = 18.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Draws a stroked glyph in a 48-unit box centred on the view and scaled to its shorter side,
     * so a 31dp row icon uses scale 31/48.
     */
    private static final class Icon extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        String symbol;

        Icon(Context context, String symbol) {
            super(context);
            this.symbol = symbol;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int save = canvas.save();
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            float scale = Math.min(getWidth(), getHeight()) / 48f;
            canvas.scale(scale, scale);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.6f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // The menu and close glyphs sit on the coral button, so they are cream; the row icons
            // are coral on the cream card.
            paint.setColor(symbol.equals("menu") || symbol.equals("close") ? CREAM : CORAL);
            if (symbol.equals("menu")) {
                // Three bars at y = -7, 0 and 7.
                for (int y = -7; y <= 7; y += 7) canvas.drawLine(-9, y, 9, y, paint);
            } else if (symbol.equals("close")) {
                canvas.drawLine(-7, -7, 7, 7, paint);
                canvas.drawLine(-7, 7, 7, -7, paint);
            } else if (symbol.equals("back")) {
                canvas.drawLine(10, 0, -10, 0, paint);
                canvas.drawLine(-10, 0, -2, -8, paint);
                canvas.drawLine(-10, 0, -2, 8, paint);
            } else {
                Path speaker = new Path();
                speaker.moveTo(-12, -4); speaker.lineTo(-6, -4); speaker.lineTo(1, -10);
                speaker.lineTo(1, 10); speaker.lineTo(-6, 4); speaker.lineTo(-12, 4); speaker.close();
                canvas.drawPath(speaker, paint);
                canvas.drawArc(0, -10, 13, 10, -65, 130, false, paint);
                canvas.drawArc(0, -16, 23, 16, -65, 130, false, paint);
            }
            // Restores to the saved count, so the translate and scale do not leak into later
            // drawing.
            canvas.restoreToCount(save);
        }
    }
}
