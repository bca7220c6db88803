/*
 * Drives the program from one entry point: run shows the logo, a music prompt and the intro, then
 * loops a main menu whose choices start a game, show help or credits, or change settings.
 * startGame plays level after level through runBattle, which alternates player (side 0), neutral
 * (side 3) and enemy (side 1) phases until abortRequested or exitRequested is set; runTown and the
 * shop methods spend and earn gold. Animations share one frame pattern: markFrameStart, draw on
 * GameCanvas.currentGraphics or currentDirect, present, waitFrames. The static fields carry shared
 * state, and RecordStore holds saves and the credit byte.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runnable whose run method carries the session from the logo to destroyApp. The constructor must
 * run first, because it sets the static screen, gameState and dialogs that most methods here use.
 */
public final class Game
    implements Runnable
{

    /**
     * Creates the canvas through GameCanvas.getInstance and makes it current, builds the Battle
     * state and the DialogManager on it, and then seeds pixelBuffer. instance is assigned last,
     * after all of these statics exist.
     */
    public Game(Display display)
    {
        screen = GameCanvas.getInstance(240, 320, 0, 0);
        display.setCurrent(screen);
        gameState = new Battle(screen);
        dialogs = new DialogManager(screen);
        // pixelBuffer is seeded by reading a black-filled 168x168 image back through
        // DirectGraphics in 8888 ARGB format, so every entry starts as opaque black.
        Image image = Image.createImage(168, 168);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 168, 168);
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.getPixels(pixelBuffer, 0, 168, 0, 0, 168, 168, 8888);
        // The alpha byte is replaced with 0xaa (170) and the RGB is kept, leaving a translucent
        // black veil. drawRegion draws this veil behind banners and town panels, and fadeOut
        // restores the same alpha 170 at its end. 28224 is 168 times 168.
        for(int i = 0; i < 28224; i++)
            pixelBuffer[i] = 0xaa000000 | pixelBuffer[i] & 0xffffff;

        // Set only after every shared static above exists.
        instance = this;
    }

    /**
     * Plays the intro in a fixed order: three rounds of name cards, each followed by a fight scene
     * (skills 23, 11 and then 39), a white wash, the cover picture, the cover with its title, a
     * blinking prompt that waits for a key, and a last transition that crops the cover toward the
     * 168x168 game view. Cancel during a name-card round sets skipped, which jumps straight to the
     * white wash. Any exception is printed and ends the intro, and music is stopped on both paths.
     */
    public final void playIntro()
    {
        // skipped is set once a name-card round is cancelled. Each later stage checks it, and
        // nothing resets it.
        boolean skipped = false;
        if(Battle.musicOn)
            GameCanvas.playTrack(0);
        try
        {
            // Strip of name labels. playNameCards cuts a 47x12 piece from it at the row given by
            // its nameY arguments.
            nameImage = Image.createImage("/fnames.png");
            // One background actor serves both fight scenes and the final scene. It is released
            // only on the skip paths.
            Actor background = new Actor("bf_bg1");
            // Two 60x60 scratch images hold the pair of head pictures for a name-card round. They
            // are cleared to black before each pair is drawn, and their DirectGraphics views let
            // playNameCards read the pixels back.
            Image image = Image.createImage(60, 60);
            Image image1 = Image.createImage(60, 60);
            Graphics graphics = image.getGraphics();
            Graphics graphics1 = image1.getGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 0, 60, 60);
            graphics1.setColor(0);
            graphics1.fillRect(0, 0, 60, 60);
            DirectGraphics direct = DirectUtils.getDirectGraphics(graphics);
            DirectGraphics direct1 = DirectUtils.getDirectGraphics(graphics1);
            // 3600 ints is 60 times 60. The same two arrays serve every round, because
            // playNameCards overwrites them from the images each time.
            int pixels[] = new int[3600];
            int pixels1[] = new int[3600];
            graphics.setColor(0);
            graphics.fillRect(0, 0, 60, 60);
            graphics1.setColor(0);
            graphics1.fillRect(0, 0, 60, 60);
            graphics.drawImage(Image.createImage("/sharuo_head.png"), 0, 0, 0);
            graphics1.drawImage(Image.createImage("/yushang_head.png"), 0, 0, 0);
            // Cards for the first pair use label rows 48 (top card) and 12 (bottom card). A true
            // return means Cancel was pressed, so the local references are dropped and the
            // background is released before skipped is set.
            if(playNameCards(pixels, pixels1, direct, direct1, 48, 12))
            {
                graphics = null;
                graphics1 = null;
                direct = null;
                direct1 = null;
                background.release();
                background = null;
                System.gc();
                skipped = true;
            }
            if(!skipped)
            {
                // Effect actor for skill 23, built from its own name plus the name of its base
                // entry in SKILL_BASE_INDEX, the same way playBattleAnimation builds one for any
                // skill.
                Actor effect = new Actor("skill_23", "skill_" + GameDataTables.SKILL_BASE_INDEX[23]);
                Actor attacker = new Actor("fighter_2");
                Actor defender = new Actor("fighter_18");
                // tint 5 selects the blue flash in playDuelScene, with a shake of -1..1 in x and
                // -2..2 in y.
                if(playDuelScene(attacker, defender, background, effect, 5))
                {
                    attacker.release();
                    defender.release();
                    if(background != null)
                        background.release();
                    effect.release();
                    System.gc();
                    return;
                }
                // The scene's actors are released before the next head images load. background
                // stays for the following scenes.
                attacker.release();
                defender.release();
                effect.release();
                // The same scratch images are cleared and redrawn with the next pair of heads.
                // direct and direct1 still wrap these Graphics objects, so the next playNameCards
                // call reads the new pictures.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 60, 60);
                graphics1.setColor(0);
                graphics1.fillRect(0, 0, 60, 60);
                graphics.drawImage(Image.createImage("/lver_head.png"), 0, 0, 0);
                graphics1.drawImage(Image.createImage("/daqingshan_head.png"), 0, 0, 0);
                // The second pair uses label rows 24 and 0.
                if(playNameCards(pixels, pixels1, direct, direct1, 24, 0))
                {
                    graphics = null;
                    graphics1 = null;
                    direct = null;
                    direct1 = null;
                    if(background != null)
                        background.release();
                    background = null;
                    System.gc();
                    skipped = true;
                }
            }
            if(!skipped)
            {
                Actor effect = new Actor("skill_11", "skill_" + GameDataTables.SKILL_BASE_INDEX[11]);
                Actor attacker = new Actor("fighter_1");
                Actor defender = new Actor("fighter_16");
                // tint 10 selects the green flash, with both shake offsets drawn from -2..0.
                if(playDuelScene(attacker, defender, background, effect, 10))
                {
                    graphics = null;
                    graphics1 = null;
                    direct = null;
                    direct1 = null;
                    attacker.release();
                    attacker = null;
                    defender.release();
                    defender = null;
                    if(background != null)
                        background.release();
                    background = null;
                    effect.release();
                    effect = null;
                    System.gc();
                    skipped = true;
                }
                attacker.release();
                defender.release();
                effect.release();
                graphics.setColor(0);
                graphics.fillRect(0, 0, 60, 60);
                graphics1.setColor(0);
                graphics1.fillRect(0, 0, 60, 60);
                graphics.drawImage(Image.createImage("/yinfeng_head.png"), 0, 0, 0);
                graphics1.drawImage(Image.createImage("/aimi_head.png"), 0, 0, 0);
                // The third pair uses label rows 36 and 60.
                if(playNameCards(pixels, pixels1, direct, direct1, 36, 60))
                {
                    if(background != null)
                        background.release();
                    background = null;
                    System.gc();
                    skipped = true;
                }
            }
            if(!skipped)
            {
                // The last scene is written out here rather than through playDuelScene. After the
                // idle run the defender, not the attacker, changes sequence (2, then 3), and the
                // effect plays for a fixed 50 frames over a red flash instead of until it
                // finishes.
                Actor effect = new Actor("skill_39", "skill_" + GameDataTables.SKILL_BASE_INDEX[39]);
                Actor attacker = new Actor("fighter_0");
                Actor defender = new Actor("fighter_11");
                // Sequence 0 is the idle pose used by all the scenes here. Ten idle frames open
                // the scene, as in playDuelScene.
                attacker.setSequence(0, true);
                defender.setSequence(0, true);
                for(int i = 0; i < 10; i++)
                {
                    GameCanvas.markFrameStart();
                    screen.clearScreen(0);
                    background.draw(GameCanvas.currentGraphics, 88, 107);
                    attacker.draw(GameCanvas.currentGraphics, 126, 142);
                    defender.draw(GameCanvas.currentGraphics, 50, 106);
                    screen.present();
                    attacker.advance();
                    defender.advance();
                    GameCanvas.waitFrames(Battle.frameDelay);
                }

                effect.setSequence(0, true);
                defender.setSequence(2, true);
                while(!attacker.finished) 
                {
                    GameCanvas.markFrameStart();
                    screen.clearScreen(0);
                    background.draw(GameCanvas.currentGraphics, 88, 107);
                    attacker.draw(GameCanvas.currentGraphics, 126, 142);
                    defender.draw(GameCanvas.currentGraphics, 50, 106);
                    screen.present();
                    attacker.advance();
                    defender.advance();
                    GameCanvas.waitFrames(Battle.frameDelay);
                }
                defender.setSequence(3, true);
                // Fifty frames with a random red clear and a shake of -1..1 in x and -2..2 in y.
                // The effect is drawn at the attacker's position before the attacker, so the
                // attacker appears over it.
                for(int i = 0; i < 50; i++)
                {
                    GameCanvas.markFrameStart();
                    screen.clearWithColor(GameCanvas.randomInRange(0, 255), 0, 0);
                    background.draw(GameCanvas.currentGraphics, 88, 107);
                    defender.draw(GameCanvas.currentGraphics, 50, 106);
                    effect.draw(GameCanvas.currentGraphics, 126, 142);
                    attacker.draw(GameCanvas.currentGraphics, 126, 142);
                    screen.presentWithShake(GameCanvas.randomInRange(-1, 1), GameCanvas.randomInRange(-2, 2));
                    attacker.advance();
                    defender.advance();
                    effect.advance();
                    GameCanvas.waitFrames(Battle.frameDelay);
                }

                // The buffers are brought into step here, so the white wash below builds on the
                // last fight frame.
                screen.swapBuffers();
                screen.copyToBackBuffer();
                attacker.release();
                defender.release();
                effect.release();
            }
            // Everything from here runs whether or not a round was skipped.
            System.gc();
            // 38720 is 176 times 220, the full intro frame, which is larger than the 168x168 game
            // view. Each entry is white at alpha 0x33, which is 51 of 255.
            int cover[] = new int[38720];
            for(int i = 0; i < cover.length; i++)
                cover[i] = 0x33ffffff;

            // Each pass blends the 20% white layer over what the previous pass left, carried
            // forward by present, swapBuffers and copyToBackBuffer. The picture therefore grows
            // steadily whiter over the 20 passes.
            for(int i = 0; i < 20; i++)
            {
                GameCanvas.markFrameStart();
                GameCanvas.currentDirect.drawPixels(cover, true, 0, 176, 0, 0, 176, 220, 0, 8888);
                // Only the last pass (i = 19) takes this branch. It paints solid white, so the
                // wash ends on a clean white screen.
                if(i > 18)
                {
                    GameCanvas.currentGraphics.setColor(0xffffff);
                    GameCanvas.currentGraphics.fillRect(0, 0, 176, 220);
                }
                screen.present();
                screen.swapBuffers();
                screen.copyToBackBuffer();
                GameCanvas.waitFrames(50);
            }

            // Each picture is composed on an offscreen 176x220 image and then read back into
            // cover, so it can be drawn with a chosen alpha.
            Image image2 = Image.createImage(176, 220);
            Graphics graphics2 = image2.getGraphics();
            DirectGraphics direct2 = DirectUtils.getDirectGraphics(graphics2);
            coverImage = Image.createImage("/cover.png");
            graphics2.drawImage(coverImage, 0, 0, 0);
            direct2.getPixels(cover, 0, 176, 0, 0, 176, 220, 8888);
            // Alpha 0x80 on every pixel means each of the 20 passes below blends the cover halfway
            // over the current screen. After a few passes it has all but replaced the white.
            for(int i = 0; i < cover.length; i++)
                cover[i] = 0x80000000 | cover[i] & 0xffffff;

            for(int i = 0; i < 20; i++)
            {
                GameCanvas.markFrameStart();
                GameCanvas.currentDirect.drawPixels(cover, true, 0, 176, 0, 0, 176, 220, 0, 8888);
                screen.present();
                screen.swapBuffers();
                screen.copyToBackBuffer();
                GameCanvas.waitFrames(50);
            }

            // The title is drawn on top of the cover already in image2, so the read-back holds
            // cover and title together. It then fades in the same way.
            graphics2.drawImage(Image.createImage("/covertitle.png"), 0, 0, 0);
            direct2.getPixels(cover, 0, 176, 0, 0, 176, 220, 8888);
            for(int i = 0; i < cover.length; i++)
                cover[i] = 0x80000000 | cover[i] & 0xffffff;

            for(int i = 0; i < 20; i++)
            {
                GameCanvas.markFrameStart();
                GameCanvas.currentDirect.drawPixels(cover, true, 0, 176, 0, 0, 176, 220, 0, 8888);
                screen.present();
                screen.swapBuffers();
                screen.copyToBackBuffer();
                GameCanvas.waitFrames(50);
            }

            // blink steps by 25 between 0 and 250 and reverses at each end, and the prompt is
            // drawn only while step is positive. From a start of 0 it shows on frames 1 to 9 and
            // is hidden on frames 10 to 19, then repeats at about ten frames on and ten off.
            int blink = 0;
            int step = 25;
            // Key state is refreshed before the first test of the loop condition. The loop then
            // ends on any key, Cancel or OK.
            GameCanvas.updateKeys();
            while(!GameCanvas.isAnyKeyPressed() && !GameCanvas.isCancelPressed() && !GameCanvas.isOkPressed()) 
            {
                GameCanvas.markFrameStart();
                GameCanvas.updateKeys();
                GameCanvas.currentDirect.drawPixels(cover, true, 0, 176, 0, 0, 176, 220, 0, 8888);
                if((blink += step) >= 250)
                    step = -25;
                if(blink <= 0)
                    step = 25;
                if(step > 0)
                    GameCanvas.currentGraphics.drawString("\u4efb\u610f\u952e\u5f00\u59cb\u6e38\u620f", 30, 160, 0);
                screen.present();
                GameCanvas.waitFrames(50);
            }
            // After the key, cover.png is drawn again over image2, and its read-back fades in over
            // the titled screen.
            coverImage = Image.createImage("/cover.png");
            graphics2.drawImage(coverImage, 0, 0, 0);
            direct2.getPixels(cover, 0, 176, 0, 0, 176, 220, 8888);
            for(int i = 0; i < cover.length; i++)
                cover[i] = 0x80000000 | cover[i] & 0xffffff;

            for(int i = 0; i < 20; i++)
            {
                GameCanvas.markFrameStart();
                GameCanvas.currentDirect.drawPixels(cover, true, 0, 176, 0, 0, 176, 220, 0, 8888);
                screen.present();
                screen.swapBuffers();
                screen.copyToBackBuffer();
                GameCanvas.waitFrames(50);
            }

            // Final transition to cover1.png. The bars painted each frame crop it toward the game
            // view. The 4 px side bars leave x 4..171, which is 168 px wide, and the top and
            // bottom bars grow by one pixel per pass, reaching rows 0..14 and row 185 downward at
            // i = 15.
            coverImage = Image.createImage("/cover1.png");
            graphics2.drawImage(coverImage, 0, 0, 0);
            direct2.getPixels(cover, 0, 176, 0, 0, 176, 220, 8888);
            for(int i = 0; i < cover.length; i++)
                cover[i] = 0x80000000 | cover[i] & 0xffffff;

            for(int i = 0; i < 16; i++)
            {
                GameCanvas.markFrameStart();
                GameCanvas.currentDirect.drawPixels(cover, true, 0, 176, 0, 0, 176, 220, 0, 8888);
                GameCanvas.currentGraphics.setColor(0);
                GameCanvas.currentGraphics.fillRect(0, 0, 4, 220);
                GameCanvas.currentGraphics.fillRect(172, 0, 176, 220);
                GameCanvas.currentGraphics.fillRect(0, 0, 176, i);
                GameCanvas.currentGraphics.fillRect(0, 200 - i, 176, 200);
                screen.present();
                screen.swapBuffers();
                screen.copyToBackBuffer();
                GameCanvas.waitFrames(50);
            }

            System.gc();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        // Runs after both the normal end and a caught exception, so the music started at the top
        // is stopped on both paths.
        GameCanvas.stopMusic();
    }

    /**
     * One skill duel at fixed positions. Both fighters idle for 10 frames, the attacker casts
     * (sequence 2), the effect plays with a flashing tint, then recovery (4) and hit (5) run for
     * 10 frames. tint picks the colour and shake: 26 red, 5 blue, 10 green, anything else
     * black with no shake. It reads no keys and returns false on every path.
     */
    private boolean playDuelScene(Actor attacker, Actor defender, Actor background, Actor effect, int tint)
    {
        attacker.setSequence(0, true);
        defender.setSequence(0, true);
        for(int i = 0; i < 10; i++)
        {
            GameCanvas.markFrameStart();
            screen.clearScreen(0);
            background.draw(GameCanvas.currentGraphics, 88, 107);
            attacker.draw(GameCanvas.currentGraphics, 126, 142);
            defender.draw(GameCanvas.currentGraphics, 50, 106);
            screen.present();
            attacker.advance();
            defender.advance();
            GameCanvas.waitFrames(Battle.frameDelay);
        }

        // The effect is rewound here so its sequence starts fresh; it is not drawn until the next
        // loop.
        effect.setSequence(0, true);
        // Sequence 2 is the cast. The loop runs until the attacker actor reports finished, so its
        // length comes from the sprite data.
        attacker.setSequence(2, true);
        while(!attacker.finished) 
        {
            GameCanvas.markFrameStart();
            screen.clearScreen(0);
            background.draw(GameCanvas.currentGraphics, 88, 107);
            attacker.draw(GameCanvas.currentGraphics, 126, 142);
            defender.draw(GameCanvas.currentGraphics, 50, 106);
            screen.present();
            attacker.advance();
            defender.advance();
            GameCanvas.waitFrames(Battle.frameDelay);
        }
        // Sequence 3 holds while the effect plays. This loop's length is set by the effect actor's
        // finished flag.
        attacker.setSequence(3, true);
        while(!effect.finished) 
        {
            // The channels are reset each frame so only the chosen one flashes. With any other
            // tint all three stay 0, which gives a black clear.
            int red = 0;
            int green = 0;
            int blue = 0;
            GameCanvas.markFrameStart();
            if(tint == 26)
                red = GameCanvas.randomInRange(0, 255);
            else
            if(tint == 5)
                blue = GameCanvas.randomInRange(0, 255);
            else
            if(tint == 10)
                green = GameCanvas.randomInRange(0, 255);
            screen.clearWithColor(red, green, blue);
            background.draw(GameCanvas.currentGraphics, 88, 107);
            defender.draw(GameCanvas.currentGraphics, 50, 106);
            effect.draw(GameCanvas.currentGraphics, 126, 142);
            // A 176x16 strip across the top is painted in the same flash colour, after the effect
            // and before the attacker.
            GameCanvas.currentGraphics.setColor(red, green, blue);
            GameCanvas.currentGraphics.fillRect(0, 0, 176, 16);
            attacker.draw(GameCanvas.currentGraphics, 126, 142);
            if(tint == 26)
                screen.presentWithShake(GameCanvas.randomInRange(-2, 2), GameCanvas.randomInRange(-1, 1));
            else
            if(tint == 5)
                screen.presentWithShake(GameCanvas.randomInRange(-1, 1), GameCanvas.randomInRange(-2, 2));
            else
            if(tint == 10)
                screen.presentWithShake(GameCanvas.randomInRange(-2, 0), GameCanvas.randomInRange(-2, 0));
            else
                screen.present();
            attacker.advance();
            defender.advance();
            effect.advance();
            GameCanvas.waitFrames(Battle.frameDelay);
        }
        // Sequences 4 and 5 run together for the closing ten frames, and the tint no longer
        // applies.
        attacker.setSequence(4, true);
        defender.setSequence(5, true);
        for(int i = 0; i < 10; i++)
        {
            GameCanvas.markFrameStart();
            screen.clearScreen(0);
            background.draw(GameCanvas.currentGraphics, 88, 107);
            attacker.draw(GameCanvas.currentGraphics, 126, 142);
            defender.draw(GameCanvas.currentGraphics, 50, 106);
            screen.present();
            attacker.advance();
            defender.advance();
            // Once the attacker's sequence 4 ends, it returns to idle sequence 0 for the remaining
            // frames.
            if(attacker.finished)
                attacker.setSequence(0, true);
            GameCanvas.waitFrames(Battle.frameDelay);
        }

        return false;
    }

    /**
     * Shows two head cards. The first slides in from the left at y 12 with a line at y 72 and a
     * name label, and the second slides in from the right at y 104 with a line at y 164. The heads
     * first appear as white silhouettes, then their real colours blend in, then half-black blocks
     * darken cards and labels away. nameY and nameY1 pick label rows in nameImage. Keys are read
     * at the start of each frame and Cancel returns true right after that frame; false means the
     * round finished.
     */
    private boolean playNameCards(int pixels[], int pixels1[], DirectGraphics direct, DirectGraphics direct1, int nameY, int nameY1)
    {
        // Reads the 60x60 images the caller drew. pixels[0], the top-left pixel, then serves as
        // the background key for the silhouette pass.
        direct.getPixels(pixels, 0, 60, 0, 0, 60, 60, 8888);
        direct1.getPixels(pixels1, 0, 60, 0, 0, 60, 60, 8888);
        // keep the background colour, paint every other pixel white
        for(int i = 0; i < 3600; i++)
        {
            if(pixels[i] != pixels[0])
                pixels[i] = -1;
            if(pixels1[i] != pixels1[0])
                pixels1[i] = -1;
        }

        // A cleared screen is copied to the back buffer, so the sliding card is drawn over black.
        screen.clearScreen(0);
        screen.copyToBackBuffer();
        // Frame i puts the card at x = -60 + 8i, fully offscreen at i = 0 and at x 92 at i = 19,
        // and it rests at x 100 after the loop. The label moves by the same 8 px, from x -117 to
        // 35, and rests at 43. The line grows from 0 to 152 px.
        for(int i = 0; i < 20; i++)
        {
            GameCanvas.updateKeys();
            GameCanvas.markFrameStart();
            drawPixels(pixels, -60 + i * 8, 12, 60, 60);
            GameCanvas.currentGraphics.setColor(0xffffff);
            GameCanvas.currentGraphics.drawLine(0, 72, i * 8, 72);
            // Copies the 47x12 label at row nameY of nameImage to y 55, just below the card.
            GameCanvas.currentGraphics.drawRegion(nameImage, 0, nameY, 47, 12, 0, i * 8 - 117, 55, 0);
            screen.present();
            screen.copyToBackBuffer();
            GameCanvas.waitFrames(50);
            if(GameCanvas.isCancelPressed())
                return true;
        }

        // The final top-card frame is drawn at its rest position and copied to the back buffer, so
        // the second card's frames are drawn over it.
        drawPixels(pixels, 100, 12, 60, 60);
        GameCanvas.currentGraphics.setColor(0xffffff);
        GameCanvas.currentGraphics.drawLine(0, 72, 160, 72);
        GameCanvas.currentGraphics.drawRegion(nameImage, 0, nameY, 47, 12, 0, 43, 55, 0);
        screen.copyToBackBuffer();
        for(int i = 0; i < 20; i++)
        {
            GameCanvas.updateKeys();
            GameCanvas.markFrameStart();
            // The second card moves left by 8 px a frame, from x 176 at i = 0 to 24 at i = 19, and
            // rests at 16. Its label goes from 246 to 94 and rests at 86, and the line at y 164
            // grows leftward from x 176.
            drawPixels(pixels1, 176 - i * 8, 104, 60, 60);
            GameCanvas.currentGraphics.setColor(0xffffff);
            GameCanvas.currentGraphics.drawLine(176, 164, 176 - i * 8, 164);
            GameCanvas.currentGraphics.drawRegion(nameImage, 0, nameY1, 47, 12, 0, (186 - i * 8) + 60, 147, 0);
            screen.present();
            screen.copyToBackBuffer();
            GameCanvas.waitFrames(50);
            if(GameCanvas.isCancelPressed())
                return true;
        }

        drawPixels(pixels1, 16, 104, 60, 60);
        GameCanvas.currentGraphics.setColor(0xffffff);
        GameCanvas.currentGraphics.drawLine(176, 164, 16, 164);
        GameCanvas.currentGraphics.drawRegion(nameImage, 0, nameY1, 47, 12, 0, 86, 147, 0);
        screen.copyToBackBuffer();
        // The silhouette pass changed only the arrays, so the untouched images are read again to
        // get the true colours.
        direct.getPixels(pixels, 0, 60, 0, 0, 60, 60, 8888);
        direct1.getPixels(pixels1, 0, 60, 0, 0, 60, 60, 8888);
        for(int i = 0; i < 3600; i++)
        {
            // Half alpha (0x80) with the RGB kept. Each of the next 20 passes blends the real
            // heads halfway over the silhouettes, so the colour builds up over a few frames.
            pixels[i] = 0x80000000 | pixels[i] & 0xffffff;
            pixels1[i] = 0x80000000 | pixels1[i] & 0xffffff;
        }

        for(int i = 0; i < 20; i++)
        {
            GameCanvas.updateKeys();
            GameCanvas.markFrameStart();
            drawPixels(pixels, 100, 12, 60, 60);
            drawPixels(pixels1, 16, 104, 60, 60);
            GameCanvas.currentGraphics.setColor(0xffffff);
            GameCanvas.currentGraphics.drawLine(0, 72, 160, 72);
            GameCanvas.currentGraphics.drawLine(12, 164, 176, 164);
            screen.present();
            screen.swapBuffers();
            screen.copyToBackBuffer();
            GameCanvas.waitFrames(50);
            if(GameCanvas.isCancelPressed())
                return true;
        }

        // pixels now holds a half-transparent black block (0x80000000), reused for the fade-out.
        for(int i = 0; i < 3600; i++)
            pixels[i] = 0x80000000;

        // Fifteen passes draw the block at four spots. At y 12, x 40 and 100 cover x 40..159, over
        // the top card and its label at x 43, y 55. At y 104, x 16 and 75 cover x 16..134, over
        // the bottom card and its label at x 86, y 147. The lines are redrawn in black.
        for(int i = 0; i < 15; i++)
        {
            GameCanvas.updateKeys();
            GameCanvas.markFrameStart();
            drawPixels(pixels, 100, 12, 60, 60);
            drawPixels(pixels, 16, 104, 60, 60);
            drawPixels(pixels, 40, 12, 60, 60);
            drawPixels(pixels, 75, 104, 60, 60);
            GameCanvas.currentGraphics.setColor(0);
            GameCanvas.currentGraphics.drawLine(0, 72, 160, 72);
            GameCanvas.currentGraphics.drawLine(12, 164, 176, 164);
            screen.present();
            screen.swapBuffers();
            screen.copyToBackBuffer();
            GameCanvas.waitFrames(50);
            if(GameCanvas.isCancelPressed())
                return true;
        }

        return false;
    }

    /**
     * Draws a width by height block of ARGB pixels, stored row by row with scan length width, at
     * x, y with per-pixel alpha (transparency true, format 8888).
     */
    public final void drawPixels(int pixels[], int x, int y, int width, int height)
    {
        GameCanvas.currentDirect.drawPixels(pixels, true, 0, width, x, y, width, height, 0, 8888);
    }

    /**
     * Session entry point. The logo comes first, then a dialog whose boolean result becomes
     * Battle.musicOn, which playIntro reads. After the intro the canvas switches to 168x168
     * buffers at draw offset 38, 78 for the rest of the game. The menu loop then runs until
     * Battle.battleOver is set or item 5 is chosen, and both ways end in destroyApp.
     */
    public final void run()
    {
        showLogo();
        Battle.musicOn = screen.drawDialog(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 0, "|||||||                 \u662F\u5426\u5F00\u542F\u97F3\u4E50\uFF1F|_<\u662F>\u5426");
        GameCanvas.showBackground = true;
        // The intro draws its 176x220 frames at this offset. It is changed right after the intro
        // for the game view.
        screen.setDrawOffset(30, 70);
        playIntro();
        screen.resizeBuffers(168, 168);
        screen.setDrawOffset(38, 78);
        new Menu("dlg.dlg", 1, 3);
        // messageBox is the shared box for confirmations and messages in the shop, save and battle
        // code, so it must exist before any of those run.
        messageBox = new Menu("dlg.dlg", 0, 0);
        while(!Battle.battleOver) 
        {
            GameCanvas.markFrameStart();
            // Music is stopped every time the menu comes back, because runBattle and runTown start
            // their own tracks.
            GameCanvas.stopMusic();
            try
            {
                // runBattle sets coverImage to null, so it is reloaded here when the menu returns
                // from a game.
                if(coverImage == null)
                    coverImage = Image.createImage("/cover1.png");
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            // exitRequested is set by the battle menu's quit choice to unwind runBattle and
            // startGame. It is cleared here so the next game does not stop at once.
            exitRequested = false;
            // Drawn at -4, -16, matching the crop left by the intro's closing bars: 4 px at each
            // side and about 16 px at the top.
            GameCanvas.currentGraphics.drawImage(coverImage, -4, -16, 0);
            screen.copyToBackBuffer();
            screen.present();
            // Created once and reused, with its six rows set again on each pass. The third setItem
            // argument is the value choose returns.
            if(mainMenu == null)
                mainMenu = new Menu(45, 30, 80, 130, 0xf0f0d2, 0xf0c051, 1, 4);
            mainMenu.setCount(6);
            mainMenu.setItem(0, "  \u65B0\u7684\u5386\u7A0B", 0);
            mainMenu.setItem(1, "  \u7EE7\u7EED\u5192\u9669", 1);
            mainMenu.setItem(2, "  \u4F63\u5175\u624B\u518C", 2);
            mainMenu.setItem(3, "  \u5173\u4E8E\u6E38\u620F", 3);
            mainMenu.setItem(4, "  \u6E38\u620F\u8BBE\u7F6E", 4);
            mainMenu.setItem(5, "  \u9000\u51FA\u6E38\u620F", 5);
            // choose returns the id of the picked row, and 5 leaves the loop. Ids 0 and 1 both
            // prepare a battle and differ only in the resume flag, which makes runBattle call
            // loadGame.
            int choice = dialogs.choose(mainMenu, 2, 0);
            if(choice == 5)
                break;
            if(choice == 0)
            {
                gameState.prepareBattle();
                startGame(false);
            } else
            if(choice == 1)
            {
                gameState.prepareBattle();
                startGame(true);
            } else
            if(choice == 2)
                showHelp();
            else
            if(choice == 3)
                showCopyright();
            else
            if(choice == 4)
                showSettings();
            GameCanvas.waitFrames(Battle.frameDelay);
        }
        try
        {
            YBTX.instance.destroyApp(true);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Music on/off screen. Key 64, the code that moves the battle cursor left, turns music on, and
     * key 4 (right) turns it off, matching the left and right options drawn. Only Battle.musicOn
     * changes; playback is neither started nor stopped here. Returns on OK or Cancel.
     */
    public final void showSettings()
    {
        GameCanvas.updateKeys();
        while(!GameCanvas.isOkPressed() && !GameCanvas.isCancelPressed()) 
        {
            GameCanvas.markFrameStart();
            GameCanvas.updateKeys();
            screen.clearScreen(0);
            GameCanvas.currentGraphics.setColor(0xffffff);
            GameCanvas.currentGraphics.drawString("\u6E38\u620F\u8BBE\u7F6E", 56, 10, 0);
            GameCanvas.currentGraphics.drawString("\u97F3\u4E50", 72, 50, 0);
            GameCanvas.currentGraphics.drawString("\u786E\u5B9A", 0, 152, 0);
            if(Battle.musicOn)
                GameCanvas.currentGraphics.drawString("<\u5F00\u542F>   \u5173\u95ED", 40, 70, 0);
            else
                GameCanvas.currentGraphics.drawString(" \u5F00\u542F   <\u5173\u95ED>", 40, 70, 0);
            if(GameCanvas.isKeyPressed(4))
                Battle.musicOn = false;
            if(GameCanvas.isKeyPressed(64))
                Battle.musicOn = true;
            screen.present();
            GameCanvas.waitFrames(Battle.frameDelay);
        }
    }

    /**
     * Pages through the help text in statusMenu. Each later page is shown only if the previous
     * show call returned true, so the first false return ends the sequence. The last call's result
     * is not kept.
     */
    public static final void showHelp()
    {
        Menu statusMenu = new Menu(0, 0, 168, 168, 0xffffff, 0xaaaaaa, 0, 0);
        boolean ok = false;
        if(dialogs.show(statusMenu, "[\u63CF\u8FF0]\u672C\u6E38\u620F\u662F\u4E00\u6B3E\u6839\u636E\u7F51\u7EDC\u5C0F\u8BF4\u300A\u4F63\u5175\u5929\u4E0B\u300B\u6539\u7F16\u7684\u6218\u68CB\u6E38\u620F\u3002"))
            ok = dialogs.show(statusMenu, "\u73A9\u5BB6\u53EF\u64CD\u7EB5\u827E\u7C73\uFF0C\u5927\u9752\u5C71\u7B49\u8033\u719F\u80FD\u8BE6\u7684\u98CE\u4E91\u4EBA\u7269\u5728\u5145\u6EE1\u68A6\u5E7B\u8272\u5F69\u7684\u672A\u77E5\u6E38\u620F\u4E16\u754C\u4E2D\u5192\u9669\u3002");
        if(ok)
            ok = dialogs.show(statusMenu, "\u73A9\u5BB6\u5C06\u770B\u5230\u82F1\u96C4\u4EEC\u5728\u81EA\u5DF1\u624B\u4E2D\u6162\u6162\u6210\u957F\uFF0C\u521B\u9020\u7740\u4E00\u4E2A\u53C8\u4E00\u4E2A\u4E0D\u8D25\u7684\u795E\u8BDD\uFF0C\u60C5\u8282\u611F\u4EBA\u81F3\u6DF1\uFF0C\u8DCC\u5B95\u8D77\u4F0F\u3002");
        if(ok)
            ok = dialogs.show(statusMenu, "\u968F\u7740\u82F1\u96C4\u4EEC\u7684\u5192\u9669\uFF0C\u5371\u673A\u63A5\u8E35\u800C\u6765\uFF0C\u4E00\u4E2A\u4E2A\u8FF7\u56E2\u6E10\u6E10\u63ED\u5F00\uFF0C\u8FD9\u4E00\u5207\u90FD\u6210\u4E3A\u8BD7\u4EBA\u4EEC\u6C38\u8FDC\u541F\u5531\u7684\u7BC7\u7AE0\u3002");
        if(ok)
            ok = dialogs.show(statusMenu, "[\u64CD\u4F5C]\u65B9\u5411\u952E\u4E0A/2\uFF1A\u4E0A  \u65B9\u5411\u952E\u4E0B/8\uFF1A\u4E0B  \u65B9\u5411\u952E\u5DE6/4\uFF1A\u5DE6  \u65B9\u5411\u952E\u53F3/6\uFF1A\u53F3  \u786E\u5B9A\u952E/5\uFF1A\u786E\u8BA4 \u53F3\u8F6F\u952E\uFF1A\u8FD4\u56DE \u5DE6\u8F6F\u952E\uFF1A\u83DC\u5355 \u5DE6\u8F6F\u952E\uFF1A\u83DC\u5355\u4E2D\u786E\u8BA4");
        if(ok)
            ok = dialogs.show(statusMenu, "\u53F3\u8F6F\u952E\uFF1A\u8FD4\u56DE \u5DE6\u8F6F\u952E\uFF1A\u83DC\u5355 \u5DE6\u8F6F\u952E\uFF1A\u83DC\u5355\u4E2D\u786E\u8BA4");
        if(ok)
            ok = dialogs.show(statusMenu, "[\u89C4\u5219]\u653B\u51FB\uFF1A\u5BF9\u6307\u5B9A\u76EE\u6807\u65BD\u5C55\u666E\u901A\u653B\u51FB\u3002");
        if(ok)
            ok = dialogs.show(statusMenu, "\u6280\u80FD\uFF1A\u5BF9\u6307\u5B9A\u76EE\u6807\u65BD\u5C55\u6280\u80FD\u653B\u51FB\u3002\u7EFF\u513F\u517B\u6210\uFF1A\u5582\u517B\u7EFF\u513F\u6216\u8005\u8BAD\u7EC3\u7EFF\u513F\u3002");
        if(ok)
            ok = dialogs.show(statusMenu, "\u9053\u5177\uFF1A\u4F7F\u7528\u9053\u5177\u53EF\u4EE5\u6062\u590D\u751F\u547D\u4EE5\u53CA\u9B54\u529B\u3002\u88C5\u5907\uFF1A\u6362\u4E0A\u66F4\u5F3A\u7684\u88C5\u5907\u80FD\u5E2E\u52A9\u73A9\u5BB6\u66F4\u8F7B\u677E\u5730\u6218\u80DC\u654C\u4EBA\u3002");
        if(ok)
            ok = dialogs.show(statusMenu, "\u4F11\u606F\uFF1A\u539F\u5730\u4F11\u606F\uFF0C\u80FD\u6062\u590D\u4E00\u5B9A\u7684\u751F\u547D\u3002\u5730\u5F62\uFF1A\u4E0D\u540C\u7684\u5730\u5F62\u4F1A\u5BF9\u73A9\u5BB6\u7684\u653B\u51FB\u529B\u3001\u9632\u5FA1\u529B\u4E43\u81F3\u79FB\u52A8\u529B\u90FD\u4EA7\u751F\u5F71\u54CD\u3002");
        if(ok)
            dialogs.show(statusMenu, "\u5730\u5F62\u6539\u53D8\uFF1A\u67D0\u4E9B\u6280\u80FD\u4F1A\u6539\u53D8\u6280\u80FD\u8986\u76D6\u8303\u56F4\u5185\u7684\u5730\u5F62\uFF0C\u6BD4\u5982\u5728\u5E73\u5730\u4E0A\u7838\u51FA\u5927\u5751\u3002");
    }

    /**
     * Writes creditCount as the one-byte record 1 of the P6B_SMS store. On first use the store has
     * no records, so a one-byte record is added first; MIDP gives the first record id 1, which
     * setRecord then overwrites. Failures are printed and ignored.
     */
    public static final void saveCreditRecord()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("P6B_SMS", true);
            byte b[] = new byte[1];
            if(rs.getNumRecords() == 0)
                rs.addRecord(b, 0, 1);
            b[0] = creditCount;
            rs.setRecord(1, b, 0, b.length);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Asks whether to pay to continue and polls keys until a decision. Cancel returns false. OK
     * calls Billing.confirmPurchase, and only a true result adds one credit, saves it and returns
     * true; a false result leaves the prompt waiting for another key. The screen is drawn once,
     * before the loop.
     */
    public static final boolean promptPayment()
    {
        screen.clearScreen(0);
        GameCanvas.currentGraphics.setColor(0xffffff);
        GameCanvas.currentGraphics.drawString("\u7ee7\u7eed\u6e38\u620f\u9700\u8981\u4ed8\u8d39", 5, 5, 0);
        GameCanvas.currentGraphics.drawString("2\u5143(\u4e0d\u542b\u901a\u8baf\u8d39)", 5, 25, 0);
        GameCanvas.currentGraphics.drawString("\u662f", 0, 150, 0);
        GameCanvas.currentGraphics.drawString("\u5426", 152, 150, 0);
        screen.present();
        GameCanvas.updateKeys();
        do
        {
            GameCanvas.updateKeys();
            if(GameCanvas.isCancelPressed())
                return false;
            if(GameCanvas.isOkPressed() && Billing.confirmPurchase("141", 4))
            {
                creditCount++;
                saveCreditRecord();
                return true;
            }
            Thread.yield();
        } while(true);
    }

    /**
     * Reads the one-byte credit record back into creditCount. With no record, or on an exception,
     * creditCount keeps its current value, which is 1 at start.
     */
    public static final void loadCreditRecord()
    {
        try
        {
            RecordStore rs;
            if((rs = RecordStore.openRecordStore("P6B_SMS", true)).getNumRecords() < 1)
                return;
            byte[] b = new byte[1];
            rs.getRecord(1, b, 0);
            creditCount = b[0];
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Plays levels until exitRequested is set or payment is declined; these are its only exits.
     * Each pass needs creditCount * 2 >= Battle.level. With 1 credit, levels up to 2 play; level 3
     * needs a purchase that raises it to 2, which covers levels up to 4. resume applies only to
     * the first pass. An exception from runBattle is printed, and the loop goes round again with
     * the current Battle.level.
     */
    public final void startGame(boolean resume)
    {
        do
        {
            // abortRequested from the previous battle is cleared before the next one starts.
            Battle.abortRequested = false;
            if(exitRequested)
                return;
            loadCreditRecord();
            if(creditCount * 2 < Battle.level && !promptPayment())
                return;
            // Saved on every pass, even when no purchase was made.
            saveCreditRecord();
            Battle.map.loadLevel(Battle.level);
            try
            {
                runBattle(resume);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            resume = false;
        } while(true);
    }

    /**
     * Replaces the alpha byte of every pixelBuffer entry and keeps its RGB. alpha is meant to be
     * 0..255: 64 gives entries 0x40rrggbb, about a quarter opacity.
     */
    public final void setAlpha(int alpha)
    {
        for(int i = 0; i < 28224; i++)
            pixelBuffer[i] = alpha << 24 | pixelBuffer[i] & 0xffffff;

    }

    /**
     * Captures the frame just drawn into pixelBuffer, clears the screen to black, and blends the
     * capture over it 20 times at alpha 64, so the scene rises out of black. Afterwards the
     * cleared screen is read back, so pixelBuffer becomes the black veil at alpha 170 that
     * drawRegion uses for panels.
     */
    public final void fadeOut()
    {
        GameCanvas.currentDirect.getPixels(pixelBuffer, 0, 168, 0, 0, 168, 168, 8888);
        setAlpha(64);
        screen.clearScreen(0);
        screen.copyToBackBuffer();
        for(int i = 0; i < 20; i++)
        {
            GameCanvas.markFrameStart();
            drawRegion(0, 0, 168, 168);
            screen.present();
            screen.swapBuffers();
            screen.copyToBackBuffer();
            GameCanvas.waitFrames(50);
        }

        screen.clearScreen(0);
        GameCanvas.currentDirect.getPixels(pixelBuffer, 0, 168, 0, 0, 168, 168, 8888);
        setAlpha(170);
    }

    /**
     * Darkens the current screen. pixelBuffer, black after the constructor or after fadeOut, is
     * drawn at alpha 64 over the screen 20 times, each pass over the last pass's result, until the
     * picture is nearly black. The alpha is set back to 170 for the veil at the end.
     */
    public final void fadeIn()
    {
        screen.copyToBackBuffer();
        setAlpha(64);
        for(int i = 0; i < 20; i++)
        {
            GameCanvas.markFrameStart();
            if(i < 20)
                drawRegion(0, 0, 168, 168);
            else
                screen.clearScreen(0);
            screen.present();
            screen.swapBuffers();
            screen.copyToBackBuffer();
            GameCanvas.waitFrames(50);
        }

        setAlpha(170);
    }

    /**
     * Sets up one level and runs its turns. fadeIn darkens the previous scene, and the stage and
     * units are rebuilt from /sp<level>.bcp, or from the save when resume is true. The result is
     * rendered once and revealed by fadeOut. Each turn clears acted for all units and runs the
     * player, neutral and enemy phases. Battle.turn counts completed turns from 0. The method
     * returns when abortRequested or exitRequested is seen at one of the checks.
     */
    public final void runBattle(boolean resume)
    {
        // Dropped so the cover picture can be collected; run reloads it when the menu returns.
        coverImage = null;
        if(Battle.musicOn)
        {
            GameCanvas.stopMusic();
            GameCanvas.playTrack(1);
        }
        fadeIn();
        gameState.clearUnits();
        Battle.stage.clear();
        Battle.stage.loadMap("/sp" + Battle.level + ".bcp");
        Battle.turn = 0;
        pauseBriefly();
        // The move, menu and dialog sprites are loaded once and kept for later battles.
        if(Battle.moveSprite == null)
        {
            Battle.moveSprite = new Actor("bfmove");
            Battle.menuSprite = new Actor("bfmenu");
            Battle.dialogSprite = new Actor("bbfdlg");
        }
        Battle.stage.setAnim((byte)1, (byte)0, (byte)0, (byte)0);
        // loadGame(true) skips its confirmation and overwrites the level, units and map just set
        // up.
        if(resume)
            loadGame(true);
        gameState.render(false);
        fadeOut();
        Battle.stage.refresh();
        if(Battle.abortRequested)
            return;
        do
        {
            // acted marks a unit that has had its action. It is cleared for every unit before each
            // side's phase.
            for(Unit unit = Battle.unitList.next; unit != null; unit = unit.next)
                unit.acted = false;

            runPlayerPhase();
            if(Battle.abortRequested)
                return;
            if(exitRequested)
                return;
            for(Unit unit = Battle.unitList.next; unit != null; unit = unit.next)
                unit.acted = false;

            runNeutralPhase();
            runEnemyPhase();
            if(Battle.abortRequested)
                return;
            // Counts turns. showTurnBanner shows turn + 1, and setAnim receives the value cast to
            // a byte.
            Battle.turn++;
        } while(true);
    }

    /**
     * Loads the town pictures and creates the shared word sprite only if none exists.
     * cityShopImages follows menu order 0..3, which drawCityScreen indexes with menuIndex.
     * itemFlags, which decide what buyItems lists, are all cleared here. An exception skips the
     * remaining loads and is printed.
     */
    public final void loadTownImages()
    {
        for(int i = 0; i < 77; i++)
            itemFlags[i] = false;

        try
        {
            if(Unit.wordSprite == null)
                Unit.wordSprite = new Actor("word");
            townDialog = new Actor("town_dlg");
            cityBackground = Image.createImage("/city_bg.png");
            cityShopImages = new Image[4];
            cityShopImages[0] = Image.createImage("/city_itemshop.png");
            cityShopImages[1] = Image.createImage("/city_weaponshop.png");
            cityShopImages[2] = Image.createImage("/city_pub.png");
            cityShopImages[3] = Image.createImage("/city_fight.png");
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Frees what loadTownImages loaded. That method must have run first, because townDialog
     * is released without a null check.
     */
    public final void unloadTownImages()
    {
        townDialog.release();
        townDialog = null;
        cityBackground = null;
        cityShopImages[0] = null;
        cityShopImages[1] = null;
        cityShopImages[2] = null;
        cityShopImages[3] = null;
        cityShopImages = null;
    }

    /**
     * Draws the town screen piece by piece. Each position parameter places one piece, and 169 puts
     * a piece just past the 168 px screen, hiding it. menuX is the menu column, shopX the shop
     * picture, signX the sign, tableX the table and panelY the bottom panel's y.
     * menuIndex must be 0..3; it picks the highlighted row, the shop picture and the sign label.
     */
    public static final void drawCityScreen(int menuX, int shopX, int signX, int tableX, int panelY, int menuIndex)
    {
        // The background goes first, and every piece below draws over it.
        GameCanvas.currentGraphics.drawImage(cityBackground, 0, 0, 0);
        townDialog.setSequence(0, true);
        // Veil pieces (pixelBuffer at alpha 170) go under each panel. The selected row, at y = 14
        // + 23 * menuIndex (14, 37, 60 or 83), gets two extra layers on top of its own, so it ends
        // up darker than the others.
        drawRegion(menuX + 8, 14 + menuIndex * 23, 61, 13);
        drawRegion(menuX + 8, 14 + menuIndex * 23, 61, 13);
        drawRegion(menuX + 8, 14, 61, 13);
        drawRegion(menuX + 8, 37, 61, 13);
        drawRegion(menuX + 8, 60, 61, 13);
        drawRegion(menuX + 8, 83, 61, 13);
        drawRegion(signX + 8, 15, 61, 13);
        drawRegion(signX + 19, 35, 46, 13);
        drawRegion(tableX + 5, 17, 86, 88);
        drawRegion(5, panelY + 5, 158, 49);
        // The four row frames are 23 px apart, like the veil rows, and use townDialog sequence 0.
        townDialog.draw(GameCanvas.currentGraphics, menuX, 11);
        townDialog.draw(GameCanvas.currentGraphics, menuX, 34);
        townDialog.draw(GameCanvas.currentGraphics, menuX, 57);
        townDialog.draw(GameCanvas.currentGraphics, menuX, 80);
        // Word sequences 26..29 label the four rows. The sign drawn later shows 26 + menuIndex,
        // the label of the selected row.
        Unit.wordSprite.setSequence(26, true);
        Unit.wordSprite.draw(GameCanvas.currentGraphics, menuX + 40, 22);
        Unit.wordSprite.setSequence(27, true);
        Unit.wordSprite.draw(GameCanvas.currentGraphics, menuX + 40, 45);
        Unit.wordSprite.setSequence(28, true);
        Unit.wordSprite.draw(GameCanvas.currentGraphics, menuX + 40, 69);
        Unit.wordSprite.setSequence(29, true);
        Unit.wordSprite.draw(GameCanvas.currentGraphics, menuX + 40, 91);
        townDialog.setSequence(1, true);
        // The shop picture for the selected row is drawn before its frame (sequence 1), so the
        // frame sits on top.
        GameCanvas.currentGraphics.drawImage(cityShopImages[menuIndex], shopX + 5, 17, 0);
        townDialog.draw(GameCanvas.currentGraphics, shopX, 12);
        townDialog.setSequence(3, true);
        townDialog.draw(GameCanvas.currentGraphics, signX, 12);
        townDialog.setSequence(2, true);
        townDialog.draw(GameCanvas.currentGraphics, tableX, 12);
        townDialog.setSequence(4, true);
        townDialog.draw(GameCanvas.currentGraphics, 0, panelY);
        Unit.wordSprite.setSequence(26 + menuIndex, true);
        Unit.wordSprite.draw(GameCanvas.currentGraphics, signX + 40, 25);
        GameCanvas.currentGraphics.setColor(255, 243, 107);
        // Gold is drawn on the sign in a yellow tone.
        GameCanvas.currentGraphics.drawString("" + Unit.gold, signX + 25, 33, 0);
    }

    /**
     * Slides the menu column, shop picture and bottom panel in over 8 frames, then draws the rest
     * layout. Each frame menuX gains 9, shopX loses 10 and panelY loses 7, so the last moving
     * frame has -13, 99 and 120 before the snap to 2, 86 and 113.
     */
    public final void slideMenuIn(int menuIndex)
    {
        int menuX = -76;
        int shopX = 169;
        int panelY = 169;
        for(int i = 0; i < 8; i++)
        {
            GameCanvas.markFrameStart();
            drawCityScreen(menuX, shopX, 169, 169, panelY, menuIndex);
            screen.present();
            menuX += 9;
            shopX -= 10;
            panelY -= 7;
            GameCanvas.waitFrames(50);
        }

        drawCityScreen(2, 86, 169, 169, 113, menuIndex);
        screen.present();
    }

    /**
     * Reverse of slideMenuIn. Starting from 2, 86 and 113, the last moving frame draws the pieces
     * at -61, 156 and 162, and then only the background is drawn.
     */
    public final void slideMenuOut(int menuIndex)
    {
        int menuX = 2;
        int shopX = 86;
        int panelY = 113;
        for(int i = 0; i < 8; i++)
        {
            GameCanvas.markFrameStart();
            drawCityScreen(menuX, shopX, 169, 169, panelY, menuIndex);
            screen.present();
            menuX -= 9;
            shopX += 10;
            panelY += 7;
            GameCanvas.waitFrames(50);
        }

        GameCanvas.currentGraphics.drawImage(cityBackground, 0, 0, 0);
        screen.present();
    }

    /**
     * Town loop. index picks one of four rows and is clamped to 0..3 rather than wrapping. OK on
     * rows 0..2 slides the column out, slides the wide sign and table in, runs that row's screen
     * (item shop, weapon shop or a level-dependent message) and slides everything back. OK on row
     * 3 ends the loop. Town images are freed and music is stopped on the way out.
     */
    public final void runTown()
    {
        if(Battle.musicOn)
        {
            GameCanvas.stopMusic();
            GameCanvas.playTrack(3);
        }
        int index = 0;
        loadTownImages();
        for(int i = 0; i < 77; i++)
            itemFlags[i] = false;

        GameCanvas.updateKeys();
        slideMenuIn(0);
        Battle.stage.setAnim((byte)1, (byte)0, (byte)0, (byte)0);
        Battle.stage.refresh();
        do
        {
            // This check uses the key state from the previous frame's update, taken before this
            // frame's updateKeys.
            if(index == 3 && GameCanvas.isOkPressed())
                break;
            GameCanvas.markFrameStart();
            GameCanvas.updateKeys();
            // Key 1 moves up and key 16 moves down, the same codes that move the battle cursor.
            if(GameCanvas.isKeyPressed(1))
                index--;
            else
            if(GameCanvas.isKeyPressed(16))
                index++;
            if(index < 0)
                index = 0;
            if(index > 3)
                index = 3;
            if(GameCanvas.isOkPressed())
            {
                slideMenuOut(index);
                if(index == 3)
                    break;
                slideMenuInWide(index);
                screen.present();
                screen.copyToBackBuffer();
                if(index == 0)
                    buyMenu();
                else
                if(index == 1)
                    sellMenu();
                else
                if(index == 2)
                {
                    // The message text is picked by Battle.level and shown in messageBox.
                    String text = "";
                    if(Battle.level == 3)
                        text = "\u54DF\uFF0C\u53C8\u662F\u4F63\u5175\u5144\u5F1F\u554A\uFF0C\u4E0D\u8BA4\u8BC6\u6211\u4E86\u554A\uFF0C\u6211\u662F\u77F3\u69B4\u59D0\u554A\u3002\u6700\u8FD1\u53D1\u751F\u4E86\u597D\u591A\u4E8B\u60C5\uFF0C\u542C\u8BF4\u8FD9\u9644\u8FD1\u6709\u4E2A\u9A97\u5403\u9A97\u559D\u7684\u8001\u75AF\u5B50\uFF0C\u5C0F\u5FC3\u522B\u4E0A\u5F53\u554A\u3002";
                    else
                    if(Battle.level == 4)
                        text = "\u542C\u8BF4\u7425\u73C0\u5C71\u91CC\u9762\u51FA\u4E86\u5996\u602A\uFF0C\u53BB\u7684\u4EBA\u6CA1\u6709\u4EBA\u80FD\u6D3B\u7740\u51FA\u6765\u3002\u7D2B\u714C\u5B9D\u5251\u542C\u8BF4\u5C31\u5728\u91CC\u9762";
                    else
                    if(Battle.level == 5)
                        text = "\u51FA\u73B0\u4E86\u53F2\u8BD7\u4EFB\u52A1\u4E86\uFF0C\u8C01\u80FD\u505A\u4E86\u53F2\u8BD7\u4EFB\u52A1\uFF0C\u90A3\u4E48\u4F1A\u6210\u4E3A\u4F20\u8BF4\u4E2D\u7684\u82F1\u96C4\uFF0C\u542C\u8BF4\u4E9A\u745F\u738B\u5C31\u662F\u505A\u6210\u4E86\u4E00\u4E2A\u53F2\u8BD7\u4EFB\u52A1\u624D\u5F53\u4E0A\u56FD\u738B\u7684\u3002 ";
                    else
                    if(Battle.level == 6)
                        text = "";
                    else
                    if(Battle.level == 7)
                        text = "";
                    else
                    if(Battle.level == 8)
                        text = "";
                    dialogs.show(messageBox, text);
                }
                slideMenuOutWide(index);
                slideMenuIn(index);
            }
            drawCityScreen(2, 86, 169, 169, 113, index);
            GameCanvas.currentGraphics.setColor(0xffffff);
            if(index == 0)
                GameCanvas.currentGraphics.drawString("\u8D2D\u4E70\u5404\u79CD\u9053\u5177\u3002", 10, 120, 0);
            else
            if(index == 1)
                GameCanvas.currentGraphics.drawString("\u8D2D\u4E70\u6B66\u5668\u53CA\u9632\u5177\u3002", 10, 120, 0);
            else
            if(index == 2)
            {
                GameCanvas.currentGraphics.drawString("\u8FD9\u91CC\u6D41\u4F20\u7740\u5404\u79CD", 10, 120, 0);
                GameCanvas.currentGraphics.drawString("\u4E0D\u53EF\u9760\u7684\u6D88\u606F\u3002", 10, 140, 0);
            }
            else
            if(index == 3)
                GameCanvas.currentGraphics.drawString("\u51C6\u5907\u5B8C\u6BD5\uFF0C\u5F00\u59CB\u6218\u6597\u3002", 10, 120, 0);
            screen.present();
            GameCanvas.waitFrames(Battle.frameDelay);
        } while(true);
        unloadTownImages();
        GameCanvas.stopMusic();
        pauseBriefly();
    }

    /**
     * Item-shop submenu for town row 0. choose returns -1 on Cancel, which leaves. The other
     * results buy or sell consumables (ids 0..17) or open viewItems. itemMenu is shared with the
     * lists those calls build, so its three rows are set again on every pass.
     */
    public final void buyMenu()
    {
        do
        {
            if(itemMenu == null)
                itemMenu = new Menu(81, 21, 80, 80, 0xff8888, 0xfff36c, 1, 0);
            itemMenu.setCount(3);
            itemMenu.setItem(0, "\u8D2D\u4E70", 0);
            itemMenu.setItem(1, "\u51FA\u552E", 1);
            itemMenu.setItem(2, "\u67E5\u770B", 2);
            int choice;
            if((choice = dialogs.choose(itemMenu, 1, 3)) == -1)
                return;
            if(choice == 0)
                buyItems(true);
            else
            if(choice == 1)
                sellItems(true);
            else
            if(choice == 2)
                viewItems();
        } while(true);
    }

    /**
     * Weapon-shop submenu for town row 1. It has the same layout as buyMenu, but buying and
     * selling work on the equipment ids and the third row opens changeEquipment.
     */
    public final void sellMenu()
    {
        do
        {
            if(itemMenu == null)
                itemMenu = new Menu(81, 21, 80, 80, 0xff8888, 0xfff36c, 1, 0);
            itemMenu.setCount(3);
            itemMenu.setItem(0, "\u8D2D\u4E70", 0);
            itemMenu.setItem(1, "\u51FA\u552E", 1);
            itemMenu.setItem(2, "\u88C5\u5907", 2);
            int choice;
            if((choice = dialogs.choose(itemMenu, 1, 3)) == -1)
                return;
            if(choice == 0)
                buyItems(false);
            else
            if(choice == 1)
                sellItems(false);
            else
            if(choice == 2)
                changeEquipment();
        } while(true);
    }

    /**
     * Lists items for sale, one row per id whose itemFlags entry is set: ids 0..17 for consumables
     * and 19..76 otherwise. Returns at once when no id is flagged. When the player's gold covers
     * ITEM_PRICES[id], each pick asks for confirmation, then adds one to Unit.inventory[id] and
     * subtracts the price. Cancel ends the loop.
     */
    public final void buyItems(boolean consumables)
    {
        int index = 0;
        int count = 0;
        if(consumables)
        {
            for(int i = 0; i < 18; i++)
                if(itemFlags[i])
                    count++;

            if(count == 0)
                return;
            itemMenu.setCount(count);
            for(int i = 0; i < 18; i++)
                if(itemFlags[i])
                    itemMenu.setItem(index++, GameDataTables.ITEM_NAMES[i], i);

        } else
        {
            for(int i = 19; i < 77; i++)
                if(itemFlags[i])
                    count++;

            if(count == 0)
                return;
            itemMenu.setCount(count);
            for(int i = 19; i < 77; i++)
                if(itemFlags[i])
                    itemMenu.setItem(index++, GameDataTables.ITEM_NAMES[i], i);

        }
        // menuIndex only chooses the sign label that drawCityScreen shows behind the list: 0 for
        // the item shop and 1 for the weapon shop.
        int menuIndex = 1;
        if(consumables)
            menuIndex = 0;
        do
        {
            drawCityScreen(169, 169, -4, 73, 113, menuIndex);
            // choose returns the id stored with the row, so it indexes ITEM_PRICES and inventory
            // directly.
            int choice = dialogs.choose(itemMenu, 1, 4);
            if(choice == -1)
                break;
            if(Unit.gold < GameDataTables.ITEM_PRICES[choice])
                dialogs.show(messageBox, "\u60A8\u7684\u94B1\u4E0D\u591F\u8D2D\u4E70\u8FD9\u4EF6\u7269\u54C1\u3002");
            else
            if(dialogs.show(messageBox, "\u9700\u8981" + GameDataTables.ITEM_PRICES[choice] + "\u5143\uFF0C\u786E\u5B9A\u8981\u8D2D\u4E70\u5417\uFF1F"))
            {
                dialogs.show(messageBox, "\u83B7\u5F97\u4E86 " + GameDataTables.ITEM_NAMES[choice]);
                Unit.inventory[choice]++;
                Unit.gold -= GameDataTables.ITEM_PRICES[choice];
            }
        } while(true);
    }

    /**
     * Rebuilds the list on every pass from Unit.inventory, one row per copy owned: holding 3 of id
     * 5 gives three rows that all return 5. Ids 0..17 are listed for consumables and 18..76
     * otherwise. Returns when nothing is left to sell, or on Cancel.
     */
    public final void sellItems(boolean consumables)
    {
        int menuIndex = 1;
        if(consumables)
            menuIndex = 0;
        do
        {
            drawCityScreen(169, 169, -4, 73, 113, menuIndex);
            int count = 0;
            if(consumables)
            {
                for(int i = 0; i < 18; i++)
                    if(Unit.inventory[i] > 0)
                        count += Unit.inventory[i];

                // The count is set before the empty check, so an empty list leaves itemMenu at
                // zero rows.
                itemMenu.setCount(count);
                if(count == 0)
                    return;
                int index = 0;
                for(int i = 0; i < 18; i++)
                    if(Unit.inventory[i] > 0)
                    {
                        for(int j = 0; j < Unit.inventory[i]; j++)
                            itemMenu.setItem(index++, GameDataTables.ITEM_NAMES[i], i);

                    }

            } else
            {
                for(int i = 18; i < 77; i++)
                    if(Unit.inventory[i] > 0)
                        count += Unit.inventory[i];

                itemMenu.setCount(count);
                if(count == 0)
                    return;
                int index = 0;
                for(int i = 18; i < 77; i++)
                    if(Unit.inventory[i] > 0)
                    {
                        for(int j = 0; j < Unit.inventory[i]; j++)
                            itemMenu.setItem(index++, GameDataTables.ITEM_NAMES[i], i);

                    }

            }
            int choice = dialogs.choose(itemMenu, 1, 4);
            if(choice == -1)
                break;
            // Items sell for half the listed price, rounded down by integer division: a price of
            // 15 pays 7.
            int price = GameDataTables.ITEM_PRICES[choice] / 2;
            if(dialogs.confirm(messageBox, "\u8FD9\u4E2A\u4EF7\u503C" + price + "\u5143\uFF0C\u786E\u5B9A\u8981\u51FA\u552E\u5417\uFF1F", true))
            {
                dialogs.show(messageBox, "\u83B7\u5F97\u4E86" + price + "\u5143");
                Unit.inventory[choice]--;
                Unit.gold += price;
            }
        } while(true);
    }

    /**
     * Shows every owned item for browsing, one row per copy across all 77 ids. The value choose
     * returns is ignored.
     */
    public final void viewItems()
    {
        int count = 0;
        for(int i = 0; i < 77; i++)
            if(Unit.inventory[i] > 0)
                count += Unit.inventory[i];

        itemMenu.setCount(count);
        int index = 0;
        for(int i = 0; i < 77; i++)
            if(Unit.inventory[i] > 0)
            {
                for(int j = 0; j < Unit.inventory[i]; j++)
                    itemMenu.setItem(index++, GameDataTables.ITEM_NAMES[i], i);

            }

        dialogs.choose(itemMenu, 1, 4);
    }

    /**
     * Offers up to four party members. A template slot counts only when it is set and its type
     * equals the value fixed for that slot: A 0, B 1, C 3, D 2. Each row carries the slot number
     * 0..3 as its id, so choose maps back to the right template even when earlier slots are
     * missing. The weapon-shop screen is redrawn and saved to the back buffer before
     * selectEquipment(true) runs.
     */
    public final void changeEquipment()
    {
        int count = 0;
        int index = 0;
        dialogs.show(messageBox, "\u8981\u7ED9\u8C01\u66F4\u6362\u88C5\u5907\uFF1F");
        boolean hasAimi = Battle.templateA != null && Battle.templateA.type == 0;
        boolean hasDaqingshan = Battle.templateB != null && Battle.templateB.type == 1;
        boolean hasSharuo = Battle.templateC != null && Battle.templateC.type == 3;
        boolean hasYushang = Battle.templateD != null && Battle.templateD.type == 2;
        if(hasAimi)
            count++;
        if(hasDaqingshan)
            count++;
        if(hasSharuo)
            count++;
        if(hasYushang)
            count++;
        itemMenu.setCount(count);
        if(hasAimi)
            itemMenu.setItem(index++, Unit.names[Battle.templateA.type], 0);
        if(hasDaqingshan)
            itemMenu.setItem(index++, Unit.names[Battle.templateB.type], 1);
        if(hasSharuo)
            itemMenu.setItem(index++, Unit.names[Battle.templateC.type], 2);
        if(hasYushang)
            itemMenu.setItem(index, Unit.names[Battle.templateD.type], 3);
        int choice;
        if((choice = dialogs.choose(itemMenu, 1, 3)) == -1)
            return;
        drawCityScreen(169, 169, -4, 73, 113, 1);
        screen.copyToBackBuffer();
        if(choice == 0)
        {
            Battle.templateA.selectEquipment(true);
            return;
        }
        if(choice == 1)
        {
            Battle.templateB.selectEquipment(true);
            return;
        }
        if(choice == 2)
        {
            Battle.templateC.selectEquipment(true);
            return;
        }
        if(choice == 3)
            Battle.templateD.selectEquipment(true);
    }

    /**
     * Slides the sign and table in for a shop screen. Each frame signX gains 9, tableX loses 11
     * and panelY loses 7, reaching -15, 92 and 120 on the last moving frame before the rest layout
     * -4, 73 and 113.
     */
    public final void slideMenuInWide(int menuIndex)
    {
        int signX = -78;
        int tableX = 169;
        int panelY = 169;
        for(int i = 0; i < 8; i++)
        {
            GameCanvas.markFrameStart();
            drawCityScreen(169, 169, signX, tableX, panelY, menuIndex);
            screen.present();
            signX += 9;
            tableX -= 11;
            panelY -= 7;
            GameCanvas.waitFrames(50);
        }

        drawCityScreen(169, 169, -4, 73, 113, menuIndex);
        screen.present();
    }

    /**
     * Reverse of slideMenuInWide. Starting from -4, 73 and 113, the last moving frame is at -67,
     * 150 and 162, and then the background alone is drawn.
     */
    public final void slideMenuOutWide(int menuIndex)
    {
        int signX = -4;
        int tableX = 73;
        int panelY = 113;
        for(int i = 0; i < 8; i++)
        {
            GameCanvas.markFrameStart();
            drawCityScreen(169, 169, signX, tableX, panelY, menuIndex);
            screen.present();
            signX -= 9;
            tableX += 11;
            panelY += 7;
            GameCanvas.waitFrames(50);
        }

        GameCanvas.currentGraphics.drawImage(cityBackground, 0, 0, 0);
        screen.present();
    }

    /**
     * Phase banner. A dark band 30 px high opens at y 72, the first unit of the phase's side runs
     * across it with the turn text and dustSprite puffs, and then the band closes. The player
     * banner moves left to right and the enemy banner right to left. At least one unit of that
     * side must be in the list.
     */
    public final void showTurnBanner(boolean isPlayerPhase)
    {
        System.gc();
        // Shown 1-based: Battle.turn 0 displays as 1.
        int turnCounter = Battle.turn + 1;
        screen.swapBuffers();
        screen.copyToBackBuffer();
        Unit firstUnit;
        // This scan starts at the list head itself, unlike the phase loops, which start at
        // unitList.next.
        for(firstUnit = Battle.unitList; firstUnit != null && (isPlayerPhase && firstUnit.side != 0 || !isPlayerPhase && firstUnit.side != 1); firstUnit = firstUnit.next);
        // The shared unit sprite takes the found unit's current action and frame, then steps ten
        // times before the run starts.
        Actor unitSpr = Unit.unitSprite;
        unitSpr.setSequence(firstUnit.spriteAction, true);
        unitSpr.setFrame(firstUnit.frame);
        unitSpr.frameIndex = firstUnit.spriteFrame;
        for(int j = 0; j < 10; j++)
            unitSpr.advance();

        Actor dustSprite = Unit.dustSprite;
        if(isPlayerPhase)
        {
            for(int i = 0; i < 10; i++)
            {
                GameCanvas.markFrameStart();
                // The band opens 17 px wider each frame, from 0 at i = 0 to 153 at i = 9. The run
                // loop then draws it at the full 168.
                drawRegion(0, 72, 17 * i, 30);
                screen.present();
                screen.copyToBackBuffer();
                GameCanvas.waitFrames(Battle.frameDelay);
            }

            // Starting at -100 makes the first frame spawn a puff, since the distance from -100 to
            // 0 is 100, over 16. A timer of -1 marks a free dust slot.
            int lastDustX = -100;
            for(int i = 0; i < 5; i++)
                Unit.dustTimer[i] = -1;

            dustSprite.setSequence(0, true);
            for(int i = 0; i < 40; i++)
            {
                // x runs from 0 to 312. The unit is drawn at x - 20 and the text at x - 130, so
                // both cross the 168 px view and leave it on the right.
                int x = i * 8;
                GameCanvas.markFrameStart();
                drawRegion(0, 72, 168, 30);
                unitSpr.draw(GameCanvas.currentGraphics, -20 + x, 90);
                unitSpr.advance();
                // A live puff shows frame timer / 2 and is freed once its timer passes 10, so each
                // puff lasts 11 frames and uses sprite frames 0..5.
                for(int j = 0; j < 5; j++)
                    if(Unit.dustTimer[j] != -1)
                    {
                        dustSprite.setFrame(Unit.dustTimer[j] / 2);
                        dustSprite.draw(GameCanvas.currentGraphics, Unit.dustX[j], Unit.dustY[j]);
                        Unit.dustTimer[j]++;
                        if(Unit.dustTimer[j] > 10)
                            Unit.dustTimer[j] = -1;
                    }

                GameCanvas.currentGraphics.setColor(0xffffff);
                GameCanvas.currentGraphics.drawString("\u6211\u65B9\u7B2C " + turnCounter + " \u56DE\u5408", -130 + x, 78, 0);
                // The unit moves 8 px a frame, so a puff spawns every third frame (x 0, 24, 48 and
                // so on), because a 16 px gap is not enough. With 11-frame lives at most four
                // puffs are active, and each new one takes the first free slot of five.
                if(abs(lastDustX - x) > 16)
                {
                    for(int j = 0; j < 5; j++)
                    {
                        if(Unit.dustTimer[j] != -1)
                            continue;
                        Unit.dustTimer[j] = 0;
                        Unit.dustX[j] = x;
                        Unit.dustY[j] = 90;
                        lastDustX = x;
                        break;
                    }

                }
                screen.present();
                screen.copyToBackBuffer();
                GameCanvas.waitFrames(Battle.frameDelay);
            }

            for(int i = 0; i < 10; i++)
            {
                GameCanvas.markFrameStart();
                // Closing: the band's left edge moves right by 17 px each frame, from the full
                // width at i = 0 to x 153, 15 px wide, at i = 9.
                drawRegion(17 * i, 72, 168 - 17 * i, 30);
                screen.present();
                screen.copyToBackBuffer();
                GameCanvas.waitFrames(Battle.frameDelay);
            }

        } else
        {
            for(int i = 0; i < 10; i++)
            {
                GameCanvas.markFrameStart();
                // The enemy band opens from the right edge, its x going from 168 at i = 0 down to
                // 15 at i = 9.
                drawRegion(168 - 17 * i, 72, 168, 30);
                screen.present();
                screen.copyToBackBuffer();
                GameCanvas.waitFrames(Battle.frameDelay);
            }

            int lastDustX = -100;
            for(int i = 0; i < 5; i++)
                Unit.dustTimer[i] = -1;

            dustSprite.setSequence(0, true);
            for(int i = 0; i < 40; i++)
            {
                // Runs right to left: x goes from 168 down to -144, with the unit drawn at x - 20
                // and the text at x + 20.
                int x = 168 - i * 8;
                GameCanvas.markFrameStart();
                drawRegion(0, 72, 168, 30);
                unitSpr.draw(GameCanvas.currentGraphics, -20 + x, 90);
                unitSpr.advance();
                for(int j = 0; j < 5; j++)
                    if(Unit.dustTimer[j] != -1)
                    {
                        dustSprite.setFrame(Unit.dustTimer[j] / 2);
                        dustSprite.draw(GameCanvas.currentGraphics, Unit.dustX[j], Unit.dustY[j]);
                        Unit.dustTimer[j]++;
                        if(Unit.dustTimer[j] > 10)
                            Unit.dustTimer[j] = -1;
                    }

                GameCanvas.currentGraphics.setColor(0xffffff);
                GameCanvas.currentGraphics.drawString("\u654C\u65B9\u7B2C " + turnCounter + " \u56DE\u5408", 20 + x, 78, 0);
                if(abs(lastDustX - x) > 16)
                {
                    for(int j = 0; j < 5; j++)
                    {
                        if(Unit.dustTimer[j] != -1)
                            continue;
                        Unit.dustTimer[j] = 0;
                        Unit.dustX[j] = x;
                        Unit.dustY[j] = 90;
                        lastDustX = x;
                        break;
                    }

                }
                screen.present();
                screen.copyToBackBuffer();
                GameCanvas.waitFrames(Battle.frameDelay);
            }

            for(int i = 0; i < 10; i++)
            {
                GameCanvas.markFrameStart();
                // Closing from the right: the width goes from 168 at i = 0 down to 15 at i = 9.
                drawRegion(0, 72, 168 - 17 * i, 30);
                screen.present();
                screen.copyToBackBuffer();
                GameCanvas.waitFrames(Battle.frameDelay);
            }

        }
    }

    /**
     * Player phase. The camera and cursor start on the first side-0 unit, if any, every unit's
     * buffs tick once, and the banner plays. The loop then handles one frame of input at a time
     * and ends once no side-0 unit has acted false; it runs at least one frame because anyToAct
     * starts true. An end-turn choice, exitRequested or abortRequested returns early and skips the
     * final setAnim(5).
     */
    public final void runPlayerPhase()
    {
        boolean anyToAct = true;
        Unit unit;
        if((unit = gameState.unitOfSide(0)) != null)
        {
            Battle.stage.focusOn(unit.x, unit.y);
            Battle.map.cursorX = unit.x;
            Battle.map.cursorY = unit.y;
        }
        for(Unit u = Battle.unitList.next; u != null; u = u.next)
            u.tickBuff();

        Battle.stage.setAnim((byte)4, (byte)Battle.turn, (byte)0, (byte)0);
        showTurnBanner(true);
        do
        {
            if(!anyToAct)
                break;
            GameCanvas.markFrameStart();
            GameCanvas.updateKeys();
            gameState.render(true);
            screen.present();
            if(handleBattleKeys())
                return;
            if(exitRequested)
                return;
            Battle.stage.refresh();
            if(Battle.abortRequested)
                return;
            // Recomputed after every frame, so the phase ends on the frame after the last player
            // unit acts.
            anyToAct = false;
            for(Unit u = Battle.unitList.next; u != null; u = u.next)
                if(u.side == 0 && !u.acted)
                {
                    anyToAct = true;
                    break;
                }

            GameCanvas.waitFrames(Battle.frameDelay);
        } while(true);
        Battle.stage.setAnim((byte)5, (byte)0, (byte)0, (byte)0);
    }

    /**
     * Moves each side-3 unit once, then returns. Each pass takes the first side-3 unit with acted
     * false; if it is off the map (x or y below 0, or above mapWidth or mapHeight), the phase ends
     * there. A unit with a waypoint walks to the reachable tile with the lowest pathCost to it,
     * then attacks a side-1 unit in its row or column within attackRange, if there is one. Marking
     * acted makes the next pass pick the next unit, and the loop also stops once abortRequested is
     * set.
     */
    public final void runNeutralPhase()
    {
        do
        {
            Unit mover;
            for(mover = Battle.unitList.next; mover != null && (mover.side != 3 || mover.acted); mover = mover.next);
            if(mover != null && (mover.x < 0 || mover.y < 0 || mover.x > Battle.map.mapWidth || mover.y > Battle.map.mapHeight))
                mover = null;
            if(mover == null)
                return;
            Battle.stage.focusOn(mover.x, mover.y);
            if(mover.waypoint != -1)
            {
                int rx = mover.x;
                int ry = mover.y;
                int best = 1000;
                // buildReach fills mover.path, and the same lowest-pathCost choice as in
                // runEnemyPhase then picks the tile.
                mover.buildReach();
                for(int i = 0; i < 60; i++)
                    if(mover.path[i] != null && best > mover.path[i].pathCost(Battle.stage.xs[mover.waypoint], Battle.stage.ys[mover.waypoint]))
                    {
                        best = mover.path[i].pathCost(Battle.stage.xs[mover.waypoint], Battle.stage.ys[mover.waypoint]);
                        rx = mover.path[i].posX;
                        ry = mover.path[i].posY;
                    }

                Battle.stage.focusOn(rx, ry);
                mover.followPath(rx, ry);
            }
            Unit unit = null;
            for(int i = mover.x - mover.attackRange; i <= mover.x + mover.attackRange; i++)
                for(int j = mover.y - mover.attackRange; j <= mover.y + mover.attackRange; j++)
                {
                    Unit other;
                    // As in runEnemyPhase, only the last match in scan order is kept, but here the
                    // target must be on side 1.
                    if((i == mover.x || j == mover.y) && abs(i - mover.x) + abs(j - mover.y) <= mover.attackRange && (other = gameState.unitAt(i, j)) != null && other.side == 1)
                        unit = other;
                }

            if(unit != null)
                mover.attackUnit(this, unit);
            mover.acted = true;
            Battle.stage.refresh();
        } while(!Battle.abortRequested);
    }

    /**
     * Enemy phase: each side-1 unit with acted false acts once, in list order. A unit uses its
     * first skill slot that has a target in range and enough mp. Otherwise it moves toward its
     * waypoint and makes a plain attack if a side-0 unit is in its row or column within
     * attackRange. The phase returns when no such unit is left or abortRequested is set.
     */
    public final void runEnemyPhase()
    {
        Battle.stage.setAnim((byte)6, (byte)Battle.turn, (byte)0, (byte)0);
        showTurnBanner(false);
        do
        {
            Unit mover;
            for(mover = Battle.unitList.next; mover != null && (mover.side != 1 || mover.acted); mover = mover.next);
            if(mover == null)
                return;
            // The first pass only asks whether the unit has any skill at all; -1 marks an empty
            // slot.
            boolean canCastSkill = false;
            for(int i = 0; i < 10; i++)
                if(mover.skills[i] != -1)
                {
                    canCastSkill = true;
                    break;
                }

            Unit target = null;
            byte chosenSkill = 0;
            if(canCastSkill)
            {
                canCastSkill = false;
                for(int i = 0; i < 10; i++)
                {
                    if(mover.skills[i] == -1)
                        continue;
                    // Scans the square around the mover but keeps only cells within skillRange by
                    // Manhattan distance that hold a unit whose side is not 1. With range 2 at
                    // (5,5), cell (7,6) is inside the square but at distance 3, so it is skipped.
                    byte skillRange = GameDataTables.SKILL_RANGES[mover.skills[i]];
                    for(int x = mover.x - skillRange; x <= mover.x + skillRange; x++)
                    {
                        for(int y = mover.y - skillRange; y <= mover.y + skillRange; y++)
                        {
                            target = gameState.unitAt(x, y);
                            if(abs(mover.x - x) + abs(mover.y - y) > skillRange)
                                target = null;
                            if(target == null || target.side == 1)
                                target = null;
                            if(target != null)
                            {
                                canCastSkill = true;
                                break;
                            }
                        }

                        if(canCastSkill)
                            break;
                    }

                    if(!canCastSkill)
                        continue;
                    canCastSkill = false;
                    // A slot with a target but too little mp is passed over and the next slot is
                    // tried; that slot's scan reassigns target.
                    if(mover.mp >= GameDataTables.SKILL_MP_COSTS[mover.skills[i]])
                    {
                        canCastSkill = true;
                        chosenSkill = mover.skills[i];
                        break;
                    }
                }

            }
            // When this is true, target holds the unit found for chosenSkill, because the slot
            // loop breaks right after finding it.
            if(canCastSkill)
            {
                mover.mp -= GameDataTables.SKILL_MP_COSTS[chosenSkill];
                if(highlightTile == null)
                {
                    // Built lazily as a 22x22 tile of colour 0x0009fc at alpha 0x40. Whichever
                    // method first builds highlightTile decides its look for all later uses;
                    // selectAreaTarget and selectLineTarget build a red gradient instead.
                    highlightTile = new int[484];
                    for(int i = 0; i < 22; i++)
                        for(int j = 0; j < 22; j++)
                            highlightTile[i * 22 + j] = 0x400009fc;

                }
                byte skillRange = GameDataTables.SKILL_RANGES[chosenSkill];
                Battle.map.cursorX = mover.x;
                Battle.map.cursorY = mover.y;
                gameState.render(true);
                // Tints every cell within range except the caster's own. The screen position is
                // (cell - view) * 24, so a 22 px tile leaves a 2 px gap in each 24 px map cell.
                // Cells outside the view are not skipped here.
                for(int x = mover.x - skillRange; x <= mover.x + skillRange; x++)
                {
                    for(int y = mover.y - skillRange; y <= mover.y + skillRange; y++)
                    {
                        if(abs(mover.x - x) + abs(mover.y - y) > skillRange || mover.x == x && mover.y == y)
                            continue;
                        GameCanvas.currentDirect.drawPixels(highlightTile, true, 0, 22, (x - Battle.map.viewX) * 24, (y - Battle.map.viewY) * 24, 22, 22, 0, 8888);
                    }

                }

                screen.present();
                GameCanvas.markFrameStart();
                // Holds the range display for a longer pause than a normal frame.
                GameCanvas.waitFrames(500);
                Battle.stage.focusOn(target.x, target.y);
                Battle.map.cursorX = target.x;
                Battle.map.cursorY = target.y;
                gameState.render(true);
                screen.present();
                // Music is stopped before the battle animation, and track 1 is restarted after it
                // when music is on.
                GameCanvas.stopMusic();
                playBattleAnimation(mover, target, chosenSkill);
                pauseBriefly();
                if(Battle.musicOn)
                {
                    GameCanvas.stopMusic();
                    GameCanvas.playTrack(1);
                }
                effectSprite.setSequence(GameDataTables.SKILL_GRAPHIC_INDEX[chosenSkill], true);
                gameState.render(false);
                screen.copyToBackBuffer();
                while(!effectSprite.finished) 
                {
                    GameCanvas.markFrameStart();
                    // Adding 12, half of the 24 px cell, centres the effect on the target's tile.
                    effectSprite.draw(GameCanvas.currentGraphics, (target.x - Battle.map.viewX) * 24 + 12, (target.y - Battle.map.viewY) * 24 + 12);
                    screen.present();
                    screen.copyToBackBuffer();
                    effectSprite.advance();
                    GameCanvas.waitFrames(Battle.frameDelay);
                }
                // Every enemy skill is resolved as an area skill around the target.
                resolveAreaAttack(mover, target, chosenSkill);
                mover.acted = true;
                Battle.stage.refresh();
                if(Battle.abortRequested)
                    return;
            } else
            {
                target = null;
                Battle.stage.focusOn(mover.x, mover.y);
                // waypoint is used as an index into the stage waypoint arrays xs and ys. -1 means
                // no waypoint, and the mover stays where it is.
                if(mover.waypoint != -1)
                {
                    int rx = mover.x;
                    int ry = mover.y;
                    int best = 1000;
                    mover.buildReach();
                    // Picks the reachable tile with the lowest pathCost to the waypoint. A cost of
                    // 1000 or more is never chosen; if no tile beats that, the mover stays where it
                    // is.
                    for(int i = 0; i < 60; i++)
                        if(mover.path[i] != null && best > mover.path[i].pathCost(Battle.stage.xs[mover.waypoint], Battle.stage.ys[mover.waypoint]))
                        {
                            best = mover.path[i].pathCost(Battle.stage.xs[mover.waypoint], Battle.stage.ys[mover.waypoint]);
                            rx = mover.path[i].posX;
                            ry = mover.path[i].posY;
                        }

                    Battle.stage.focusOn(rx, ry);
                    // followPath is called only when the chosen tile differs from the current one.
                    if(mover.x != rx || mover.y != ry)
                        mover.followPath(rx, ry);
                }
                // Only cells in the same row or column within attackRange count. The scan keeps
                // the last match, so the target with the largest x, then the largest y, is attacked.
                for(int i = mover.x - mover.attackRange; i <= mover.x + mover.attackRange; i++)
                    for(int j = mover.y - mover.attackRange; j <= mover.y + mover.attackRange; j++)
                    {
                        Unit other;
                        if((i == mover.x || j == mover.y) && abs(i - mover.x) + abs(j - mover.y) <= mover.attackRange && (other = gameState.unitAt(i, j)) != null && other.side == 0)
                            target = other;
                    }

                if(target != null)
                {
                    Battle.stage.focusOn(target.x, target.y);
                    mover.attackUnit(this, target);
                    // The defender's pending experience is flushed only if it survived.
                    if(target.hp > 0)
                        target.flushExp();
                }
                mover.acted = true;
                Battle.stage.refresh();
                if(Battle.abortRequested)
                    return;
            }
            // Runs after each enemy unit's action, whether it used a skill or not.
            Battle.stage.setAnim((byte)7, (byte)0, (byte)0, (byte)0);
        } while(true);
    }

    /**
     * Handles one action per frame, checked in a fixed order: key 1 up, 16 down, 64 left, 4 right,
     * then key 256 or OK opens the battle menu. Returns true only when that menu returns true,
     * which is the end-turn choice.
     */
    public final boolean handleBattleKeys()
    {
        boolean endPhase = false;
        if(GameCanvas.isKeyPressed(1))
            Battle.map.moveCursor(0, -1);
        else
        if(GameCanvas.isKeyPressed(16))
            Battle.map.moveCursor(0, 1);
        else
        if(GameCanvas.isKeyPressed(64))
            Battle.map.moveCursor(-1, 0);
        else
        if(GameCanvas.isKeyPressed(4))
            Battle.map.moveCursor(1, 0);
        else
        if(GameCanvas.isKeyPressed(256) || GameCanvas.isOkPressed())
            endPhase = openBattleMenu();
        return endPhase;
    }

    /**
     * With a unit under the cursor and Cancel not pressed, an own side-0 unit that has not acted
     * goes straight to selectMove. Any other unit gets its status panel and skill list, and choice
     * 20 marks this path so the system menu is skipped. With no unit, the six-row system menu is
     * shown. Its results: -1 or 0 do nothing, 1 asks to leave (offering a save) and sets
     * exitRequested, 2 returns true to end the phase, 3 saves, 4 shows help and 5 toggles music.
     */
    public final boolean openBattleMenu()
    {
        int choice = 0;
        Unit unit = gameState.unitAt(Battle.map.cursorX, Battle.map.cursorY);
        if(battleMenu == null)
            battleMenu = new Menu(6, 6, 66, 84, 0xf0f0d2, 0xf0c051, 1, 6);
        if(unit != null && !GameCanvas.isCancelPressed())
        {
            if(unit.side == 0 && !unit.acted)
            {
                selectMove(unit);
                return false;
            }
            choice = 20;
            int count = 0;
            // Counts the filled skill slots so the list is sized exactly. Each row's id is the
            // skill number.
            for(int i = 0; i < 10; i++)
                if(unit.skills[i] != -1)
                    count++;

            Unit.menu.setCount(count);
            int index = 0;
            for(int i = 0; i < 10; i++)
                if(unit.skills[i] != -1)
                    Unit.menu.setItem(index++, GameDataTables.SKILL_NAMES[unit.skills[i]], unit.skills[i]);

            unit.slideStatusPanelIn(23);
            unit.drawPanel(23);
            // With no skills the panel just waits for a key instead of showing an empty list.
            if(index > 0)
                dialogs.choose(Unit.menu, 1, 1);
            else
                screen.waitForKey();
            gameState.render(false);
            screen.copyToBackBuffer();
            unit.slideStatusPanelOut(23);
        } else
        {
            Unit.itemDlgSprite.setSequence(7, true);
            Unit.itemDlgSprite.draw(GameCanvas.currentGraphics, 0, 0);
            screen.copyToBackBuffer();
            battleMenu.setLabel(0, "\u8FD4\u56DE\u6E38\u620F");
            battleMenu.setLabel(1, "\u8FD4\u56DE\u83DC\u5355");
            battleMenu.setLabel(2, "\u56DE\u5408\u7ED3\u675F");
            battleMenu.setLabel(3, "\u4FDD\u5B58\u6E38\u620F");
            battleMenu.setLabel(4, "\u6E38\u620F\u5E2E\u52A9");
            if(Battle.musicOn)
                battleMenu.setLabel(5, "\u97F3\u4E50\uFF1A\u5F00");
            else
                battleMenu.setLabel(5, "\u97F3\u4E50\uFF1A\u5173");
        }
        if(choice != 20)
            choice += dialogs.choose(battleMenu, 0, 0);
        gameState.render(false);
        screen.copyToBackBuffer();
        if(choice == -1)
            return false;
        if(choice == 2)
            return true;
        if(choice != 0 && choice != 20)
        {
            if(choice == 1)
            {
                if(dialogs.confirm(messageBox, "\u771F\u7684\u8981\u9000\u51FA\u5F53\u524D\u6E38\u620F\u5417\uFF1F", true))
                {
                    if(dialogs.confirm(messageBox, "\u8981\u4FDD\u5B58\u5F53\u524D\u8FDB\u5EA6\u5417\uFF1F", true))
                        saveGame();
                    exitRequested = true;
                }
            } else
            if(choice == 3)
                saveGame();
            else
            if(choice == 4)
                showHelp();
            else
            if(choice == 5)
            {
                // Turning music on restarts track 1, the battle track that runBattle uses.
                Battle.musicOn = !Battle.musicOn;
                if(Battle.musicOn)
                    GameCanvas.playTrack(1);
                else
                    GameCanvas.stopMusic();
            }
            return false;
        }
        return false;
    }

    /**
     * Lets a unit pick a side-1 unit to attack; only cells in the unit's row or column within
     * attackRange are valid. The cursor first jumps to the first such enemy found, scanning by x
     * then y. OK is accepted only on a side-1 unit with dx + dy <= attackRange and one of dx, dy
     * zero: a range-2 unit at (4,4) can hit (6,4) but not (5,5). Returns -1 on Cancel and 0 after
     * the attack.
     */
    public final int selectAttackTarget(Unit unit)
    {
        GameCanvas.updateKeys();
        int lastX = -1;
        int lastY = -1;
        // dx and dy start signed and are made absolute only inside the loop, which recomputes them
        // before each later test of the loop condition.
        int dx = unit.x - Battle.map.cursorX;
        int dy = unit.y - Battle.map.cursorY;
        Unit target = null;
        for(int i = unit.x - unit.attackRange; i <= unit.x + unit.attackRange; i++)
        {
            for(int j = unit.y - unit.attackRange; j <= unit.y + unit.attackRange; j++)
            {
                if(i == unit.x || j == unit.y)
                    target = gameState.unitAt(i, j);
                if(target != null && target.side != 1)
                    target = null;
                if(target != null)
                    break;
            }

            if(target != null)
                break;
        }

        if(target != null)
        {
            Battle.map.cursorX = target.x;
            Battle.map.cursorY = target.y;
            // Cleared so the loop validates the cell under the cursor itself before OK can be
            // accepted.
            target = null;
        }
        while((!GameCanvas.isOkPressed() || dx + dy > unit.attackRange || target == null || dx != 0 && dy != 0) && !GameCanvas.isCancelPressed()) 
        {
            GameCanvas.markFrameStart();
            GameCanvas.updateKeys();
            if(GameCanvas.isKeyPressed(1))
                Battle.map.moveCursor(0, -1);
            else
            if(GameCanvas.isKeyPressed(16))
                Battle.map.moveCursor(0, 1);
            else
            if(GameCanvas.isKeyPressed(64))
                Battle.map.moveCursor(-1, 0);
            else
            if(GameCanvas.isKeyPressed(4))
                Battle.map.moveCursor(1, 0);
            // Range tiles are redrawn only when the view scrolls (lastX of -1 forces the first
            // draw), then copied to the back buffer so later frames keep them.
            if(lastX != Battle.map.viewX || lastY != Battle.map.viewY)
            {
                lastX = Battle.map.viewX;
                lastY = Battle.map.viewY;
                gameState.beginHighlight();
                for(int x = unit.x - unit.attackRange; x <= unit.x + unit.attackRange; x++)
                {
                    for(int y = unit.y - unit.attackRange; y <= unit.y + unit.attackRange; y++)
                    {
                        int distX = unit.x - x;
                        int distY = unit.y - y;
                        if(distX < 0)
                            distX = -distX;
                        if(distY < 0)
                            distY = -distY;
                        if(distX + distY <= unit.attackRange && (distX == 0 || distY == 0) && x - Battle.map.viewX >= 0 && x - Battle.map.viewX <= 6 && y - Battle.map.viewY >= 0 && y - Battle.map.viewY <= 6)
                            GameCanvas.currentDirect.drawPixels(highlightTile, true, 0, 22, (x - Battle.map.viewX) * 24, (y - Battle.map.viewY) * 24, 22, 22, 0, 8888);
                    }

                }

                screen.copyToBackBuffer();
            }
            gameState.endHighlight();
            dx = unit.x - Battle.map.cursorX;
            dy = unit.y - Battle.map.cursorY;
            if(dx < 0)
                dx = -dx;
            if(dy < 0)
                dy = -dy;
            if((target = gameState.unitAt(Battle.map.cursorX, Battle.map.cursorY)) != null && target.side != 1)
                target = null;
            Battle.map.draw(GameCanvas.currentGraphics);
            screen.present();
            screen.copyToBackBuffer();
            GameCanvas.waitFrames(Battle.frameDelay);
        }
        if(GameCanvas.isCancelPressed())
            return -1;
        unit.attackUnit(this, target);
        // If the attacker is a living side-0 unit, its experience is flushed; otherwise the
        // target's is, if the target lives.
        if(unit.side == 0 && unit.hp > 0)
            unit.flushExp();
        else
        if(target.hp > 0)
            target.flushExp();
        return 0;
    }

    /**
     * For Integer.MIN_VALUE the negation overflows and the result stays negative.
     */
    public static final int abs(int a)
    {
        if(a < 0)
            return -a;
        else
            return a;
    }

    /**
     * Runs a full player turn for one unit. The player first picks a reachable tile from
     * unit.path, and Cancel there returns with nothing changed. After followPath, the action ring
     * loops until an action completes or the ring is cancelled. Skills, returned as 100 + id, are
     * checked for mp, aimed by target type 0, 1 or 2, animated and resolved, and mp is spent after
     * the effect. A completed action collects item drops and the spirit on the unit's tile and
     * sets acted. A cancel or a failed skill puts the unit back at startX, startY.
     */
    public final void selectMove(Unit unit)
    {
        GameCanvas.updateKeys();
        int action = -1;
        unit.buildReach();
        int startX = unit.x;
        int startY = unit.y;
        // OK is accepted only on the unit's own tile or on a tile in its path array; see
        // isCursorInReach.
        while((!GameCanvas.isOkPressed() || !isCursorInReach(unit)) && !GameCanvas.isCancelPressed()) 
        {
            GameCanvas.markFrameStart();
            GameCanvas.updateKeys();
            if(GameCanvas.isKeyPressed(1))
                Battle.map.moveCursor(0, -1);
            else
            if(GameCanvas.isKeyPressed(16))
                Battle.map.moveCursor(0, 1);
            else
            if(GameCanvas.isKeyPressed(64))
                Battle.map.moveCursor(-1, 0);
            else
            if(GameCanvas.isKeyPressed(4))
                Battle.map.moveCursor(1, 0);
            gameState.beginHighlight();
            if(highlightTile == null)
            {
                highlightTile = new int[484];
                for(int n = 0; n < 22; n++)
                    for(int m = 0; m < 22; m++)
                        highlightTile[n * 22 + m] = 0x400009fc;

            }
            // All 60 path slots are checked each frame, and empty slots are null.
            for(int sc = 0; sc < 60; sc++)
                if(unit.path[sc] != null)
                {
                    int x = unit.path[sc].posX - Battle.map.viewX;
                    int y = unit.path[sc].posY - Battle.map.viewY;
                    GameCanvas.currentDirect.drawPixels(highlightTile, true, 0, 22, x * 24, y * 24, 22, 22, 0, 8888);
                }

            gameState.endHighlight();
            Battle.map.draw(GameCanvas.currentGraphics);
            screen.present();
            screen.copyToBackBuffer();
            GameCanvas.waitFrames(Battle.frameDelay);
        }
        if(GameCanvas.isCancelPressed())
            return;
        unit.followPath(Battle.map.cursorX, Battle.map.cursorY);
        int selected = 0;
        while(selected != -2) 
        {
            // selected keeps the ring's last index, so backing out of a sub-action reopens the
            // ring on the same entry. A -2 from a cancelled ring ends the loop and becomes action.
            selected = action = chooseAction(unit, selected);
            if(action == 0)
                action = selectAttackTarget(unit);
            else
            if(action == 1)
                action = unit.selectSkill();
            else
            if(action == 2)
                action = unit.useItemMenu();
            else
            if(action == 3)
                unit.restoreHp(unit.maxHp / 10);
            else
            if(action == 4)
            {
                unit.selectEquipment(false);
                // An equipment change does not use up the turn; -1 returns to the ring.
                action = -1;
            } else
            if(action == 5)
                action = unit.useSpecialAction();
            // Each handler returns -1 when backed out, which shows the ring again.
            if(action != -1)
                break;
        }
        // skill choices come back offset by 100
        if(action >= 100)
        {
            Unit target = null;
            action -= 100;
            // With too little mp the caster says so and the action counts as cancelled, so the
            // move is undone below.
            if(unit.mp < GameDataTables.SKILL_MP_COSTS[action])
            {
                unit.speak("\u9b54\u529b\u503c\u4e0d\u8db3\u3002");
                action = -1;
            } else
            {
                // effectSprite is rewound to this skill's graphic before aiming, since
                // selectAreaTarget or selectLineTarget may play the full battle animation first.
                effectSprite.setSequence(GameDataTables.SKILL_GRAPHIC_INDEX[action], true);
                if(GameDataTables.SKILL_TARGET_TYPES[action] == 0)
                    target = selectAreaTarget(unit, action);
                else
                if(GameDataTables.SKILL_TARGET_TYPES[action] == 1)
                    target = selectLineTarget(unit, action);
                else
                if(GameDataTables.SKILL_TARGET_TYPES[action] == 2)
                    target = selectSpecialTarget(unit, action);
                // A null target means the aim was cancelled, and the turn is not used.
                if(target == null)
                {
                    action = -1;
                } else
                {
                    gameState.render(false);
                    screen.copyToBackBuffer();
                    while(!effectSprite.finished) 
                    {
                        GameCanvas.markFrameStart();
                        effectSprite.draw(GameCanvas.currentGraphics, (target.x - Battle.map.viewX) * 24 + 12, (target.y - Battle.map.viewY) * 24 + 12);
                        screen.present();
                        screen.copyToBackBuffer();
                        effectSprite.advance();
                        GameCanvas.waitFrames(Battle.frameDelay);
                    }
                    if(GameDataTables.SKILL_TARGET_TYPES[action] == 0)
                        resolveAreaAttack(unit, target, action);
                    else
                    if(GameDataTables.SKILL_TARGET_TYPES[action] == 1)
                        resolveLineAttack(unit, target, action);
                    else
                    if(GameDataTables.SKILL_TARGET_TYPES[action] == 2)
                        resolveSpecialAttack(unit, action);
                    // mp is taken only after the effect resolves, so a cancelled aim costs
                    // nothing.
                    unit.mp -= GameDataTables.SKILL_MP_COSTS[action];
                }
            }
        }
        if(action != -2 && action != -1)
        {
            // Every one of the ten drop slots that lies on this tile is collected, not just the
            // first, and each collected slot is set to -1.
            for(int i = 0; i < 10; i++)
                if(Battle.itemDropIds[i] != -1 && Battle.itemDropX[i] == unit.x && Battle.itemDropY[i] == unit.y)
                {
                    Unit.inventory[Battle.itemDropIds[i]]++;
                    Battle.stage.showMessage("\u83b7\u5f97\u4e86\u7269\u54c1\uff1a" + GameDataTables.ITEM_NAMES[Battle.itemDropIds[i]]);
                    Battle.itemDropIds[i] = -1;
                }

            if(Battle.spiritKind != -1 && Battle.spiritX == unit.x && Battle.spiritY == unit.y)
            {
                // Spirit kinds 0..3 raise attack by 1, defense by 1, maxHp by 5 and maxMp by 1.
                if(Battle.spiritKind == 0)
                {
                    unit.attack++;
                    Battle.stage.showMessage("\u9047\u5230\u4e86\u706b\u7cbe\u7075\uff0c\u653b\u51fb\u529b\u589e\u52a0\u4e861\u70b9\u3002");
                } else
                if(Battle.spiritKind == 1)
                {
                    unit.defense++;
                    Battle.stage.showMessage("\u9047\u5230\u4e86\u6c34\u7cbe\u7075\uff0c\u9632\u5fa1\u529b\u589e\u52a0\u4e861\u70b9\u3002");
                } else
                if(Battle.spiritKind == 2)
                {
                    unit.maxHp += 5;
                    Battle.stage.showMessage("\u9047\u5230\u4e86\u6728\u7cbe\u7075\uff0c\u8840\u4e0a\u9650\u589e\u52a0\u4e865\u70b9\u3002");
                } else
                if(Battle.spiritKind == 3)
                {
                    unit.maxMp++;
                    Battle.stage.showMessage("\u9047\u5230\u4e86\u571f\u7cbe\u7075\uff0c\u9b54\u4e0a\u9650\u589e\u52a0\u4e861\u70b9\u3002");
                }
                // The spirit respawns at once with a new random kind and position from
                // randomInRange.
                Battle.spiritKind = GameCanvas.randomInRange(0, 3);
                Battle.spiritX = GameCanvas.randomInRange(0, Battle.map.mapWidth);
                Battle.spiritY = GameCanvas.randomInRange(0, Battle.map.mapHeight);
            }
            unit.acted = true;
            return;
        }
        // Reached on a cancel or a failed skill. followPath had already moved the unit, and these
        // lines put it back.
        unit.x = startX;
        unit.y = startY;
    }

    /**
     * Aims a diamond-area skill. Kinds 0, 5 and 7 target side 1, and every other kind targets
     * sides 0 and 3. The target must be within SKILL_RANGES[skill] by Manhattan distance. Kind 0
     * plays the full battle animation once confirmed. Returns null on cancel.
     */
    public final Unit selectAreaTarget(Unit unit, int skill)
    {
        byte range = GameDataTables.SKILL_RANGES[skill];
        byte kind = GameDataTables.SKILL_EFFECT_KINDS[skill];
        int sideA;
        int sideB;
        // Kinds 0, 5 and 7 aim at side 1 units; every other kind aims at sides 0 and 3.
        if(kind != 0 && kind != 5 && kind != 7)
        {
            sideA = 0;
            sideB = 3;
        } else
        {
            sideA = 1;
            sideB = 1;
        }
        // rangeGrid is a 21x21 mask centred on cell (10,10), the caster. Cells within range by
        // Manhattan distance get 10 and the rest -1. Range 2 marks 13 cells, and anything beyond
        // 10 is cut off by the grid.
        for(int row = 0; row < 21; row++)
        {
            for(int col = 0; col < 21; col++)
                if(abs(row - 10) + abs(col - 10) > range)
                    Unit.rangeGrid[col][row] = -1;
                else
                    Unit.rangeGrid[col][row] = 10;

        }

        Unit target = gameState.unitAt(Battle.map.cursorX, Battle.map.cursorY);
        GameCanvas.updateKeys();
        while((!GameCanvas.isOkPressed() || target == null) && !GameCanvas.isCancelPressed()) 
        {
            // The target is checked again every frame from the cursor. A cell out of range or on
            // the wrong side gives null, which blocks OK.
            if((target = gameState.unitAt(Battle.map.cursorX, Battle.map.cursorY)) != null && abs(unit.x - target.x) + abs(unit.y - target.y) > range)
                target = null;
            if(target != null && target.side != sideA && target.side != sideB)
                target = null;
            GameCanvas.markFrameStart();
            GameCanvas.updateKeys();
            if(GameCanvas.isKeyPressed(1))
                Battle.map.moveCursor(0, -1);
            else
            if(GameCanvas.isKeyPressed(16))
                Battle.map.moveCursor(0, 1);
            else
            if(GameCanvas.isKeyPressed(64))
                Battle.map.moveCursor(-1, 0);
            else
            if(GameCanvas.isKeyPressed(4))
                Battle.map.moveCursor(1, 0);
            gameState.beginHighlight();
            if(highlightTile == null)
            {
                highlightTile = new int[484];
                for(int row = 0; row < 22; row++)
                    for(int col = 0; col < 22; col++)
                        highlightTile[row * 22 + col] = 0xff0000 | (row + col) * 4 << 24;

            }
            for(int row = 0; row < 21; row++)
            {
                for(int col = 0; col < 21; col++)
                {
                    // Mask cell (col, row) maps to map cell unit.x + col - 10, unit.y + row - 10.
                    // Only cells inside the 7x7 view (0..6) are drawn.
                    int tx = ((col - 10) + unit.x) - Battle.map.viewX;
                    int ty = ((row - 10) + unit.y) - Battle.map.viewY;
                    if(Unit.rangeGrid[col][row] >= 0 && tx >= 0 && ty >= 0 && tx <= 6 && ty <= 6)
                        GameCanvas.currentDirect.drawPixels(highlightTile, true, 0, 22, tx * 24, ty * 24, 22, 22, 0, 8888);
                }

            }

            if(target != null)
            {
                // The skill's area around a valid target is drawn twice, so it stands out over the
                // range tiles.
                byte area = GameDataTables.SKILL_AREAS[skill];
                int cx = target.x;
                int cy = target.y;
                for(int x = cx - area; x <= cx + area; x++)
                {
                    for(int y = cy - area; y <= cy + area; y++)
                        if(abs(cx - x) + abs(cy - y) <= area)
                        {
                            int tx = x - Battle.map.viewX;
                            int ty = y - Battle.map.viewY;
                            GameCanvas.currentDirect.drawPixels(highlightTile, true, 0, 22, tx * 24, ty * 24, 22, 22, 0, 8888);
                            GameCanvas.currentDirect.drawPixels(highlightTile, true, 0, 22, tx * 24, ty * 24, 22, 22, 0, 8888);
                        }

                }

            }
            gameState.endHighlight();
            Battle.map.draw(GameCanvas.currentGraphics);
            screen.present();
            screen.copyToBackBuffer();
            GameCanvas.waitFrames(Battle.frameDelay);
        }
        if(GameCanvas.isCancelPressed())
            return null;
        // Only kind 0 plays the full battle animation here, and music is restarted afterwards if
        // it is on.
        if(kind == 0)
        {
            GameCanvas.stopMusic();
            playBattleAnimation(unit, target, skill);
            pauseBriefly();
            if(Battle.musicOn)
            {
                GameCanvas.stopMusic();
                GameCanvas.playTrack(1);
            }
        }
        return target;
    }

    /**
     * Preview and confirm for the two special skills. Skill 12 marks the cross of radius 4 through
     * the caster and skill 27 the diamond of radius 4, both without the caster's own cell and
     * drawn twice; other skill numbers show nothing. The preview is drawn once, then keys are
     * polled until OK or Cancel. OK returns the caster, so the effect plays on the caster's tile,
     * and Cancel returns null.
     */
    public final Unit selectSpecialTarget(Unit unit, int skill)
    {
        if(skill == 12)
        {
            GameCanvas.markFrameStart();
            for(int x = unit.x - 4; x <= unit.x + 4; x++)
            {
                for(int y = unit.y - 4; y <= unit.y + 4; y++)
                    if(x == unit.x || y == unit.y)
                    {
                        int tx = x - Battle.map.viewX;
                        int ty = y - Battle.map.viewY;
                        if(x != unit.x || y != unit.y)
                        {
                            GameCanvas.currentDirect.drawPixels(highlightTile, true, 0, 22, tx * 24, ty * 24, 22, 22, 0, 8888);
                            GameCanvas.currentDirect.drawPixels(highlightTile, true, 0, 22, tx * 24, ty * 24, 22, 22, 0, 8888);
                        }
                    }

            }

            screen.present();
            screen.copyToBackBuffer();
            GameCanvas.waitFrames(Battle.frameDelay);
        } else
        if(skill == 27)
        {
            GameCanvas.markFrameStart();
            for(int x = unit.x - 4; x <= unit.x + 4; x++)
            {
                for(int y = unit.y - 4; y <= unit.y + 4; y++)
                    if(abs(x - unit.x) + abs(y - unit.y) <= 4 && (x != unit.x || y != unit.y))
                    {
                        int tx = x - Battle.map.viewX;
                        int ty = y - Battle.map.viewY;
                        GameCanvas.currentDirect.drawPixels(highlightTile, true, 0, 22, tx * 24, ty * 24, 22, 22, 0, 8888);
                        GameCanvas.currentDirect.drawPixels(highlightTile, true, 0, 22, tx * 24, ty * 24, 22, 22, 0, 8888);
                    }

            }

            screen.presentWithShake(GameCanvas.randomInRange(-2, 2), GameCanvas.randomInRange(-2, 2));
            screen.copyToBackBuffer();
            GameCanvas.waitFrames(Battle.frameDelay);
        }
        GameCanvas.updateKeys();
        while(!GameCanvas.isOkPressed() && !GameCanvas.isCancelPressed()) 
        {
            GameCanvas.markFrameStart();
            GameCanvas.updateKeys();
            Thread.yield();
            GameCanvas.waitFrames(50);
        }
        if(GameCanvas.isCancelPressed())
            unit = null;
        return unit;
    }

    /**
     * Aims a straight-line skill. The target must be a side 1 unit in the caster's row or column
     * within SKILL_AREAS[skill] cells. Confirming always plays the battle animation; returns null
     * on cancel.
     */
    public final Unit selectLineTarget(Unit unit, int skill)
    {
        byte range = GameDataTables.SKILL_RANGES[skill];
        byte length = GameDataTables.SKILL_AREAS[skill];
        // The mask is a plus shape whose arms are length cells long and 2 * range + 1 cells wide.
        // With range 0 and length 3 it marks the caster plus three cells each way, 13 in all.
        for(int row = 0; row < 21; row++)
        {
            for(int col = 0; col < 21; col++)
                if(abs(row - 10) <= range && abs(col - 10) <= length || abs(col - 10) <= range && abs(row - 10) <= length)
                    Unit.rangeGrid[col][row] = 10;
                else
                    Unit.rangeGrid[col][row] = -1;

        }

        Unit target = gameState.unitAt(Battle.map.cursorX, Battle.map.cursorY);
        GameCanvas.updateKeys();
        while((!GameCanvas.isOkPressed() || target == null) && !GameCanvas.isCancelPressed()) 
        {
            // The cursor cell must lie in the caster's row or column, within length on both axes,
            // and hold a side-1 unit.
            target = gameState.unitAt(Battle.map.cursorX, Battle.map.cursorY);
            if(abs(unit.x - Battle.map.cursorX) > length || abs(unit.y - Battle.map.cursorY) > length)
                target = null;
            if(unit.x != Battle.map.cursorX && unit.y != Battle.map.cursorY)
                target = null;
            if(target != null && target.side != 1)
                target = null;
            GameCanvas.markFrameStart();
            GameCanvas.updateKeys();
            if(GameCanvas.isKeyPressed(1))
                Battle.map.moveCursor(0, -1);
            else
            if(GameCanvas.isKeyPressed(16))
                Battle.map.moveCursor(0, 1);
            else
            if(GameCanvas.isKeyPressed(64))
                Battle.map.moveCursor(-1, 0);
            else
            if(GameCanvas.isKeyPressed(4))
                Battle.map.moveCursor(1, 0);
            gameState.beginHighlight();
            if(highlightTile == null)
            {
                highlightTile = new int[484];
                for(int row = 0; row < 22; row++)
                    for(int col = 0; col < 22; col++)
                        highlightTile[row * 22 + col] = 0xff0000 | (row + col) * 4 << 24;

            }
            for(int row = 0; row < 21; row++)
            {
                for(int col = 0; col < 21; col++)
                {
                    int tx = ((col - 10) + unit.x) - Battle.map.viewX;
                    int ty = ((row - 10) + unit.y) - Battle.map.viewY;
                    if(Unit.rangeGrid[col][row] >= 0 && tx >= 0 && ty >= 0 && tx <= 6 && ty <= 6)
                        GameCanvas.currentDirect.drawPixels(highlightTile, true, 0, 22, tx * 24, ty * 24, 22, 22, 0, 8888);
                }

            }

            if(target != null)
            {
                int right;
                int left;
                int top;
                int bottom;
                // The preview covers the whole line from the caster to length cells toward the
                // target, not just up to the target.
                if(unit.x == target.x)
                {
                    left = right = unit.x;
                    if(target.y > unit.y)
                    {
                        top = unit.y;
                        bottom = unit.y + length;
                    } else
                    {
                        top = unit.y - length;
                        bottom = unit.y;
                    }
                } else
                {
                    top = bottom = unit.y;
                    if(target.x > unit.x)
                    {
                        left = unit.x;
                        right = unit.x + length;
                    } else
                    {
                        left = unit.x - length;
                        right = unit.x;
                    }
                }
                for(int x = left; x <= right; x++)
                {
                    for(int y = top; y <= bottom; y++)
                    {
                        int tx = x - Battle.map.viewX;
                        int ty = y - Battle.map.viewY;
                        GameCanvas.currentDirect.drawPixels(highlightTile, true, 0, 22, tx * 24, ty * 24, 22, 22, 0, 8888);
                        GameCanvas.currentDirect.drawPixels(highlightTile, true, 0, 22, tx * 24, ty * 24, 22, 22, 0, 8888);
                    }

                }

            }
            gameState.endHighlight();
            Battle.map.draw(GameCanvas.currentGraphics);
            screen.present();
            screen.copyToBackBuffer();
            GameCanvas.waitFrames(Battle.frameDelay);
        }
        if(GameCanvas.isCancelPressed())
            return null;
        GameCanvas.stopMusic();
        playBattleAnimation(unit, target, skill);
        pauseBriefly();
        if(Battle.musicOn)
        {
            GameCanvas.stopMusic();
            GameCanvas.playTrack(1);
        }
        return target;
    }

    /**
     * Applies an area skill over a diamond of radius SKILL_AREAS[skill] centred on target's tile.
     * Both the player's area skills and every enemy skill cast come here. It ends with one
     * flushExp for the caster.
     */
    public final void resolveAreaAttack(Unit unit, Unit target, int skill)
    {
        byte kind = GameDataTables.SKILL_EFFECT_KINDS[skill];
        int cx = target.x;
        int cy = target.y;
        // A side-1 target means the skill hits side 1 only; any other target side makes it hit
        // sides 0 and 3 together.
        int sideA = target.side;
        int sideB = target.side;
        if(sideA != 1)
        {
            sideA = 0;
            sideB = 3;
        }
        byte area = GameDataTables.SKILL_AREAS[skill];
        // Fifteen preview frames move each number down one pixel per frame (y + frame). Only kinds
        // 0 and 1 show numbers.
        for(int frame = 0; frame < 15; frame++)
        {
            GameCanvas.markFrameStart();
            for(int x = cx - area; x <= cx + area; x++)
            {
                for(int y = cy - area; y <= cy + area; y++)
                {
                    Unit other;
                    if(abs(cx - x) + abs(cy - y) > area || (other = gameState.unitAt(x, y)) == null || other.side != sideA && other.side != sideB)
                        continue;
                    if(kind == 0)
                    {
                        int attack;
                        // Damage: attack = the caster's attack - the defender's defense / 4, at
                        // least 1, then -(attack * power) / 10. Attack 20 against defense 12 gives
                        // 17, and with power 15 that is -255 / 10 = -25, truncated toward zero.
                        if((attack = unit.attack - other.defense / 4) < 1)
                            attack = 1;
                        Battle.showNumber(-(attack * GameDataTables.SKILL_POWER[skill]) / 10, (other.x - Battle.map.viewX) * 24, (other.y - Battle.map.viewY) * 24 + frame);
                    } else
                    if(kind == 1)
                        Battle.showNumber(GameDataTables.SKILL_POWER[skill], (other.x - Battle.map.viewX) * 24, (other.y - Battle.map.viewY) * 24 + frame);
                }

            }

            screen.present();
            screen.copyToBackBuffer();
            GameCanvas.waitFrames(Battle.frameDelay);
        }

        for(int x = cx - area; x <= cx + area; x++)
        {
            for(int y = cy - area; y <= cy + area; y++)
            {
                if(abs(cx - x) + abs(cy - y) > area)
                    continue;
                Unit other = gameState.unitAt(x, y);
                // Terrain changes apply to every cell in the diamond, empty or not, before the
                // side filter.
                applyTerrainEffect(x, y, skill);
                if(other == null || other.side != sideA && other.side != sideB)
                    continue;
                if(kind == 0)
                {
                    int attack;
                    if((attack = unit.attack - other.defense / 4) < 1)
                        attack = 1;
                    int damage = -(attack * GameDataTables.SKILL_POWER[skill]) / 10;
                    other.hp += damage;
                    // Experience counts only damage actually taken: at 10 hp a 25-point hit leaves
                    // hp at -15, so dealt = 25 - 15 = 10.
                    int dealt = -damage;
                    if(other.hp < 0)
                        dealt += other.hp;
                    unit.addExpFromAttack(dealt, other);
                    if(other.hp < 0)
                        other.hp = 0;
                    // hp is clamped to 0 first, then die() runs for any unit at 0.
                    if(other.hp <= 0)
                        other.die();
                } else
                if(kind == 1)
                {
                    byte heal = GameDataTables.SKILL_POWER[skill];
                    other.hp += heal;
                    int gained = heal;
                    // Healing credits only what fits under maxHp: healing 20 at 90 of 100 hp gives
                    // 10 experience, then hp is capped at 100.
                    if(other.hp > other.maxHp)
                        gained -= other.hp - other.maxHp;
                    unit.addExpFromAttack(gained, other);
                    if(other.hp > other.maxHp)
                        other.hp = other.maxHp;
                } else
                {
                    // Other kinds give a flat 5 experience and hand the effect to applySkill.
                    unit.addExpFromAttack(5, other);
                    other.applySkill(skill);
                }
            }

        }

        gameState.render(false);
        screen.present();
        unit.flushExp();
    }

    /**
     * Changes one map tile for a skill; cells outside the map are ignored. The tile index is
     * row-major, y * mapWidth + x. changeTerrain returns the new terrain, or a negative value for
     * no change. Terrain effect 3 also makes the tile impassable and unbuildable, and the tile is
     * redrawn after any change.
     */
    public final void applyTerrainEffect(int x, int y, int skill)
    {
        if(x >= 0 && y >= 0 && x < Battle.map.mapWidth && y < Battle.map.mapHeight)
        {
            byte effect = GameDataTables.SKILL_TERRAIN_EFFECTS[skill];
            int tile = y * Battle.map.mapWidth + x;
            int terrain;
            if((terrain = Battle.map.changeTerrain(effect, tile)) >= 0)
            {
                if(effect == 3)
                {
                    Battle.map.passable[tile] = false;
                    Battle.map.buildable[tile] = false;
                }
                Battle.map.tiles[tile] = (byte)terrain;
                Battle.map.redrawTile(x, y);
            }
        }
    }

    /**
     * Hits a line from the caster along the row or column toward target, reaching
     * SKILL_AREAS[skill] cells from the caster. Only side 1 units take damage, using the same
     * damage and exp rules as resolveAreaAttack.
     */
    public final void resolveLineAttack(Unit unit, Unit target, int skill)
    {
        byte length = GameDataTables.SKILL_AREAS[skill];
        int right;
        int left;
        int top;
        int bottom;
        // This is the same box as selectLineTarget's preview: a caster at (3,5) with a target at
        // (3,2) and length 4 covers column 3, rows 1..5.
        if(unit.x == target.x)
        {
            left = right = unit.x;
            if(target.y > unit.y)
            {
                top = unit.y;
                bottom = unit.y + length;
            } else
            {
                top = unit.y - length;
                bottom = unit.y;
            }
        } else
        {
            top = bottom = unit.y;
            if(target.x > unit.x)
            {
                left = unit.x;
                right = unit.x + length;
            } else
            {
                left = unit.x - length;
                right = unit.x;
            }
        }
        for(int frame = 0; frame < 15; frame++)
        {
            GameCanvas.markFrameStart();
            for(int x = left; x <= right; x++)
            {
                for(int y = top; y <= bottom; y++)
                {
                    Unit other;
                    if((other = gameState.unitAt(x, y)) == null || other.side != 1)
                        continue;
                    int attack;
                    if((attack = unit.attack - other.defense / 4) < 1)
                        attack = 1;
                    Battle.showNumber(-(attack * GameDataTables.SKILL_POWER[skill]) / 10, (other.x - Battle.map.viewX) * 24, (other.y - Battle.map.viewY) * 24 + frame);
                }

            }

            screen.present();
            screen.copyToBackBuffer();
            GameCanvas.waitFrames(Battle.frameDelay);
        }

        for(int x = left; x <= right; x++)
        {
            for(int y = top; y <= bottom; y++)
            {
                Unit other = gameState.unitAt(x, y);
                // The caster's own tile keeps its terrain.
                if(unit.x != x || unit.y != y)
                    applyTerrainEffect(x, y, skill);
                if(other == null || other.side != 1)
                    continue;
                int attack;
                if((attack = unit.attack - other.defense / 4) < 1)
                    attack = 1;
                int damage = -(attack * GameDataTables.SKILL_POWER[skill]) / 10;
                other.hp += damage;
                int dealt = -damage;
                if(other.hp < 0)
                    dealt += other.hp;
                unit.addExpFromAttack(dealt, other);
                if(other.hp < 0)
                    other.hp = 0;
                if(other.hp <= 0)
                    other.die();
            }

        }

        unit.flushExp();
    }

    /**
     * Resolves skill 12 (cross of radius 4 through the caster) and skill 27 (diamond of radius 4),
     * hitting side-1 units only. It uses the same damage and experience rules as
     * resolveAreaAttack, with 15 frames of numbers first. No terrain changes here, and other skill
     * numbers do nothing.
     */
    public final void resolveSpecialAttack(Unit unit, int skill)
    {
        Unit other = null;
        if(skill == 12)
        {
            for(int frame = 0; frame < 15; frame++)
            {
                GameCanvas.markFrameStart();
                for(int x = unit.x - 4; x <= unit.x + 4; x++)
                {
                    for(int y = unit.y - 4; y <= unit.y + 4; y++)
                    {
                        if(x == unit.x || y == unit.y)
                            other = gameState.unitAt(x, y);
                        if(other != null && other.side != 1)
                            other = null;
                        if(other != null)
                        {
                            int attack;
                            if((attack = unit.attack - other.defense / 4) < 1)
                                attack = 1;
                            Battle.showNumber(-(attack * GameDataTables.SKILL_POWER[skill]) / 10, (other.x - Battle.map.viewX) * 24, (other.y - Battle.map.viewY) * 24 + frame);
                        }
                    }

                }

                screen.present();
                screen.copyToBackBuffer();
                GameCanvas.waitFrames(Battle.frameDelay);
            }

            for(int x = unit.x - 4; x <= unit.x + 4; x++)
            {
                for(int y = unit.y - 4; y <= unit.y + 4; y++)
                {
                    if(x != unit.x && y != unit.y)
                        continue;
                    Unit target;
                    if((target = gameState.unitAt(x, y)) != null && target.side != 1)
                        target = null;
                    if(target == null)
                        continue;
                    int attack;
                    if((attack = unit.attack - target.defense / 4) < 1)
                        attack = 1;
                    int damage = -(attack * GameDataTables.SKILL_POWER[skill]) / 10;
                    target.hp += damage;
                    int dealt = -damage;
                    if(target.hp < 0)
                        dealt += target.hp;
                    unit.addExpFromAttack(dealt, target);
                    if(target.hp < 0)
                        target.hp = 0;
                    if(target.hp <= 0)
                        target.die();
                }

            }

            unit.flushExp();
            return;
        }
        if(skill == 27)
        {
            for(int frame = 0; frame < 15; frame++)
            {
                GameCanvas.markFrameStart();
                for(int x = unit.x - 4; x <= unit.x + 4; x++)
                {
                    for(int y = unit.y - 4; y <= unit.y + 4; y++)
                    {
                        other = null;
                        if(abs(x - unit.x) + abs(y - unit.y) <= 4)
                            other = gameState.unitAt(x, y);
                        if(other != null && other.side != 1)
                            other = null;
                        if(other != null)
                        {
                            int attack;
                            if((attack = unit.attack - other.defense / 4) < 1)
                                attack = 1;
                            Battle.showNumber(-(attack * GameDataTables.SKILL_POWER[skill]) / 10, (other.x - Battle.map.viewX) * 24, (other.y - Battle.map.viewY) * 24 + frame);
                        }
                    }

                }

                screen.present();
                screen.copyToBackBuffer();
                GameCanvas.waitFrames(Battle.frameDelay);
            }

            for(int x = unit.x - 4; x <= unit.x + 4; x++)
            {
                for(int y = unit.y - 4; y <= unit.y + 4; y++)
                {
                    other = null;
                    if(abs(x - unit.x) + abs(y - unit.y) <= 4)
                        other = gameState.unitAt(x, y);
                    if(other != null && other.side != 1)
                        other = null;
                    if(other == null)
                        continue;
                    int attack;
                    if((attack = unit.attack - other.defense / 4) < 1)
                        attack = 1;
                    int damage = -(attack * GameDataTables.SKILL_POWER[skill]) / 10;
                    other.hp += damage;
                    int dealt = -damage;
                    if(other.hp < 0)
                        dealt += other.hp;
                    unit.addExpFromAttack(dealt, other);
                    if(other.hp < 0)
                        other.hp = 0;
                    if(other.hp <= 0)
                        other.die();
                }

            }

            unit.flushExp();
        }
    }

    /**
     * Full-screen cast scene, skipped when animations are off or either unit is on side 3. The
     * side-1 unit stands at (50, 90) and the other at (126, 126). Sequences run idle 0, cast 2,
     * hold 3 while the effect plays, then recovery 4 and hit 5. Skills 26, 5 and 10 flash red,
     * blue or green with a shake. The HP bars show the predicted result only, and no unit stats
     * change here.
     */
    public final void playBattleAnimation(Unit unit, Unit target, int skill)
    {
        if(!Battle.animationsEnabled)
            return;
        if(unit.side != 3 && target.side != 3)
        {
            // Predicted damage for the bars, without the minimum of 1 that the resolve methods
            // apply.
            int damage = -((unit.attack - target.defense / 4) * GameDataTables.SKILL_POWER[skill]) / 10;
            pauseBriefly();
            Actor attacker = new Actor("fighter_" + unit.type);
            Actor defender = new Actor("fighter_" + target.type);
            Actor effect = new Actor("skill_" + skill, "skill_" + GameDataTables.SKILL_BASE_INDEX[skill]);
            // The background file is picked by Scene.backgroundIndex, numbered from 1.
            Actor background = new Actor("bf_bg" + (Scene.backgroundIndex + 1));
            background.setSequence(0, true);
            int ax;
            int ay;
            int dx;
            int dy;
            if(unit.side == 1)
            {
                ax = 50;
                ay = 90;
                dx = 126;
                dy = 126;
            } else
            {
                ax = 126;
                ay = 126;
                dx = 50;
                dy = 90;
            }
            attacker.setSequence(0, true);
            defender.setSequence(0, true);
            for(int i = 0; i < 10; i++)
            {
                GameCanvas.markFrameStart();
                screen.clearScreen(0);
                drawBattleHeader(unit, target);
                drawHpBar(unit.hp, unit.maxHp, 0, unit.side);
                drawHpBar(target.hp, target.maxHp, 0, target.side);
                background.draw(GameCanvas.currentGraphics, 84, 107);
                attacker.draw(GameCanvas.currentGraphics, ax, ay);
                defender.draw(GameCanvas.currentGraphics, dx, dy);
                screen.present();
                attacker.advance();
                defender.advance();
                GameCanvas.waitFrames(Battle.frameDelay);
            }

            effect.setSequence(0, true);
            attacker.setSequence(2, true);
            while(!attacker.finished) 
            {
                GameCanvas.markFrameStart();
                screen.clearScreen(0);
                drawBattleHeader(unit, target);
                drawHpBar(unit.hp, unit.maxHp, 0, unit.side);
                drawHpBar(target.hp, target.maxHp, 0, target.side);
                background.draw(GameCanvas.currentGraphics, 84, 107);
                attacker.draw(GameCanvas.currentGraphics, ax, ay);
                defender.draw(GameCanvas.currentGraphics, dx, dy);
                screen.present();
                attacker.advance();
                defender.advance();
                GameCanvas.waitFrames(Battle.frameDelay);
            }
            attacker.setSequence(3, true);
            while(!effect.finished) 
            {
                GameCanvas.markFrameStart();
                if(skill == 26)
                    screen.clearWithColor(GameCanvas.randomInRange(0, 255), 0, 0);
                else
                if(skill == 5)
                    screen.clearWithColor(0, 0, GameCanvas.randomInRange(0, 255));
                else
                if(skill == 10)
                    screen.clearWithColor(0, GameCanvas.randomInRange(0, 255), 0);
                else
                    screen.clearScreen(0);
                drawBattleHeader(unit, target);
                drawHpBar(unit.hp, unit.maxHp, 0, unit.side);
                drawHpBar(target.hp, target.maxHp, 0, target.side);
                background.draw(GameCanvas.currentGraphics, 84, 107);
                attacker.draw(GameCanvas.currentGraphics, ax, ay);
                defender.draw(GameCanvas.currentGraphics, dx, dy);
                // The effect is drawn at the attacker's position unless the attacker is on side 1,
                // in which case it goes at the defender's. The unit at that spot is drawn again on
                // top.
                if(unit.side != 1)
                {
                    effect.draw(GameCanvas.currentGraphics, ax, ay);
                    attacker.draw(GameCanvas.currentGraphics, ax, ay);
                } else
                {
                    effect.draw(GameCanvas.currentGraphics, dx, dy);
                    defender.draw(GameCanvas.currentGraphics, dx, dy);
                }
                if(skill == 26)
                    screen.presentWithShake(GameCanvas.randomInRange(-2, 2), GameCanvas.randomInRange(-1, 1));
                else
                if(skill == 5)
                    screen.presentWithShake(GameCanvas.randomInRange(-1, 1), GameCanvas.randomInRange(-2, 2));
                else
                if(skill == 10)
                    screen.presentWithShake(GameCanvas.randomInRange(-2, 0), GameCanvas.randomInRange(-2, 0));
                else
                    screen.present();
                attacker.advance();
                defender.advance();
                effect.advance();
                GameCanvas.waitFrames(Battle.frameDelay);
            }
            attacker.setSequence(4, true);
            defender.setSequence(5, true);
            for(int i = 0; i < 10; i++)
            {
                GameCanvas.markFrameStart();
                screen.clearScreen(0);
                drawBattleHeader(unit, target);
                drawHpBar(unit.hp, unit.maxHp, 0, unit.side);
                // hp + damage is the bar's new length, and hp is the trail behind it.
                drawHpBar(target.hp + damage, target.maxHp, target.hp, target.side);
                background.draw(GameCanvas.currentGraphics, 84, 107);
                attacker.draw(GameCanvas.currentGraphics, ax, ay);
                defender.draw(GameCanvas.currentGraphics, dx, dy);
                screen.present();
                attacker.advance();
                defender.advance();
                if(attacker.finished)
                    attacker.setSequence(0, true);
                GameCanvas.waitFrames(Battle.frameDelay);
            }

            attacker.setSequence(0, true);
            defender.setSequence(0, true);
            int step;
            // step is damage / 20, forced to -1 when that is 0, so the trail always shrinks.
            // Damage -45 gives -2, and the trail falls from hp to hp - 38 over 20 frames; damage
            // -10 gives -1.
            if((step = damage / 20) == 0)
                step--;
            for(int i = 0; i < 20; i++)
            {
                GameCanvas.markFrameStart();
                screen.clearScreen(0);
                drawBattleHeader(unit, target);
                drawHpBar(unit.hp, unit.maxHp, 0, unit.side);
                drawHpBar(target.hp + damage, target.maxHp, target.hp + step * i, target.side);
                background.draw(GameCanvas.currentGraphics, 84, 107);
                attacker.draw(GameCanvas.currentGraphics, ax, ay);
                defender.draw(GameCanvas.currentGraphics, dx, dy);
                screen.present();
                attacker.advance();
                defender.advance();
                GameCanvas.waitFrames(Battle.frameDelay);
            }

        }
    }

    /**
     * True when the cursor is on the unit's own tile or on the position of any non-null entry of
     * its 60-slot path array.
     */
    public final boolean isCursorInReach(Unit unit)
    {
        int cursorX = Battle.map.cursorX;
        int cursorY = Battle.map.cursorY;
        if(cursorX == unit.x && cursorY == unit.y)
            return true;
        for(int i = 0; i < 60; i++)
            if(unit.path[i] != null && unit.path[i].posX == cursorX && unit.path[i].posY == cursorY)
                return true;

        return false;
    }

    /**
     * Ring menu drawn below the unit's tile. index is clamped to 0..5 on entry and wraps while
     * browsing. Returns the chosen entry, or -2 on cancel. selectMove dispatches 0 to
     * selectAttackTarget, 1 to selectSkill, 2 to useItemMenu, 3 to resting, 4 to selectEquipment
     * and 5 to useSpecialAction.
     */
    public final int chooseAction(Unit unit, int index)
    {
        if(index < 0)
            index = 0;
        if(index > 5)
            index = 5;
        // The idle sequence depends on index: 0 uses 6, 1 uses 11, 2 uses 10, 3 uses 9, 4 uses 8
        // and 5 uses 7.
        if(index == 0)
            Battle.menuSprite.setSequence(6, true);
        else
        if(index == 5)
            Battle.menuSprite.setSequence(7, true);
        else
        if(index == 4)
            Battle.menuSprite.setSequence(8, true);
        else
        if(index == 3)
            Battle.menuSprite.setSequence(9, true);
        else
        if(index == 2)
            Battle.menuSprite.setSequence(10, true);
        else
        if(index == 1)
            Battle.menuSprite.setSequence(11, true);
        GameCanvas.updateKeys();
        int x = unit.x;
        int y = unit.y;
        int menuX = (x - Battle.map.viewX) * 24;
        // The ring sits one tile below the unit's screen position.
        int menuY = (y - Battle.map.viewY) * 24 + 24;
        while(!GameCanvas.isCancelPressed() && !GameCanvas.isOkPressed()) 
        {
            GameCanvas.markFrameStart();
            GameCanvas.updateKeys();
            gameState.render(false);
            Battle.menuSprite.draw(GameCanvas.currentGraphics, menuX, menuY);
            screen.present();
            if(GameCanvas.isKeyPressed(64))
            {
                // Left replays the current index's sequence for six frames, then steps the index
                // down.
                if(index == 0)
                    Battle.menuSprite.setSequence(6, true);
                else
                if(index == 5)
                    Battle.menuSprite.setSequence(7, true);
                else
                if(index == 4)
                    Battle.menuSprite.setSequence(8, true);
                else
                if(index == 3)
                    Battle.menuSprite.setSequence(9, true);
                else
                if(index == 2)
                    Battle.menuSprite.setSequence(10, true);
                else
                if(index == 1)
                    Battle.menuSprite.setSequence(11, true);
                for(int i = 0; i < 6; i++)
                {
                    GameCanvas.markFrameStart();
                    gameState.render(false);
                    Battle.menuSprite.draw(GameCanvas.currentGraphics, menuX, menuY);
                    screen.present();
                    Battle.menuSprite.advance();
                    GameCanvas.waitFrames(Battle.frameDelay);
                }

                index--;
            } else
            if(GameCanvas.isKeyPressed(4))
            {
                // Right plays sequence 12 + index for six frames, then steps the index up.
                Battle.menuSprite.setSequence(index + 12, true);
                for(int i = 0; i < 6; i++)
                {
                    GameCanvas.markFrameStart();
                    gameState.render(false);
                    Battle.menuSprite.draw(GameCanvas.currentGraphics, menuX, menuY);
                    screen.present();
                    Battle.menuSprite.advance();
                    GameCanvas.waitFrames(Battle.frameDelay);
                }

                index++;
            }
            // Wraps around: past 5 goes to 0, and below 0 goes to 5.
            if(index > 5)
                index = 0;
            if(index < 0)
                index = 5;
            GameCanvas.waitFrames(Battle.frameDelay);
        }
        if(GameCanvas.isCancelPressed())
            index = -2;
        return index;
    }

    /**
     * Draws the brown top and bottom bars of the battle scene with the names and level icons on
     * them. Word sequence = unit type gives the name. The level icon is level / 3 + 30, capped at
     * 37: level 7 shows 32, and level 25 would give 38 but shows 37. The side-1 unit always goes
     * in the top bar (y 16), matching drawHpBar's y 20 for side 1.
     */
    public static final void drawBattleHeader(Unit unit, Unit target)
    {
        GameCanvas.currentGraphics.setColor(78, 60, 38);
        GameCanvas.currentGraphics.fillRect(0, 0, 168, 34);
        GameCanvas.currentGraphics.fillRect(0, 134, 168, 34);
        GameCanvas.currentGraphics.setColor(210, 187, 148);
        GameCanvas.currentGraphics.fillRect(0, 0, 2, 34);
        GameCanvas.currentGraphics.fillRect(0, 0, 168, 2);
        GameCanvas.currentGraphics.fillRect(0, 134, 2, 168);
        GameCanvas.currentGraphics.fillRect(0, 134, 168, 2);
        GameCanvas.currentGraphics.setColor(149, 124, 85);
        GameCanvas.currentGraphics.fillRect(2, 2, 164, 30);
        GameCanvas.currentGraphics.fillRect(2, 136, 164, 30);
        int unitLevelIcon = unit.level / 3 + 30;
        int targetLevelIcon = target.level / 3 + 30;
        if(unitLevelIcon > 37)
            unitLevelIcon = 37;
        if(targetLevelIcon > 37)
            targetLevelIcon = 37;
        if(unit.side == 1)
        {
            Unit.wordSprite.setSequence(target.type, true);
            Unit.wordSprite.draw(GameCanvas.currentGraphics, 20, 150);
            Unit.wordSprite.setSequence(targetLevelIcon, true);
            Unit.wordSprite.draw(GameCanvas.currentGraphics, 90, 150);
            Unit.wordSprite.setSequence(unit.type, true);
            Unit.wordSprite.draw(GameCanvas.currentGraphics, 117, 16);
            Unit.wordSprite.setSequence(unitLevelIcon, true);
            Unit.wordSprite.draw(GameCanvas.currentGraphics, 67, 16);
            return;
        }
        Unit.wordSprite.setSequence(target.type, true);
        Unit.wordSprite.draw(GameCanvas.currentGraphics, 117, 16);
        Unit.wordSprite.setSequence(targetLevelIcon, true);
        Unit.wordSprite.draw(GameCanvas.currentGraphics, 67, 16);
        Unit.wordSprite.setSequence(unit.type, true);
        Unit.wordSprite.draw(GameCanvas.currentGraphics, 20, 150);
        Unit.wordSprite.setSequence(unitLevelIcon, true);
        Unit.wordSprite.draw(GameCanvas.currentGraphics, 90, 150);
    }

    /**
     * Draws a bar 156 px wide at y 20 for side 1 and y 155 otherwise. scale = 15600 / maxHp, in
     * hundredths of a pixel per hp, so full hp fills about 156 px: maxHp 120 gives scale 130, and
     * 60 hp draws 78 px. maxHp must be positive, since 0 throws ArithmeticException. The trail is
     * drawn first in darker red with the current bar over it, so the trail shows only beyond the
     * current width.
     */
    public static final void drawHpBar(int hp, int maxHp, int trailHp, int side)
    {
        int y = 155;
        if(side == 1)
            y = 20;
        int scale = 15600 / maxHp;
        int trailWidth = trailHp * scale / 100;
        int width = hp * scale / 100;
        GameCanvas.currentGraphics.setColor(38, 35, 25);
        GameCanvas.currentGraphics.fillRect(6, y, 156, 7);
        GameCanvas.currentGraphics.setColor(86, 79, 69);
        GameCanvas.currentGraphics.fillRect(7, y + 1, 154, 5);
        GameCanvas.currentGraphics.setColor(194, 7, 53);
        GameCanvas.currentGraphics.fillRect(6, y + 1, trailWidth, 5);
        GameCanvas.currentGraphics.setColor(253, 35, 0);
        GameCanvas.currentGraphics.fillRect(6, y, width, 7);
        GameCanvas.currentGraphics.setColor(255, 255, 255);
        GameCanvas.currentGraphics.fillRect(6, y + 1, width, 1);
        GameCanvas.currentGraphics.setColor(171, 0, 2);
        GameCanvas.currentGraphics.fillRect(6, y + 5, width, 2);
    }

    /**
     * Draws width by height of pixelBuffer at (x, y) with per-pixel alpha. The source is always
     * read from the buffer's top-left corner (offset 0, scan 168), whatever x and y are. fadeIn
     * and fadeOut draw the full 168x168; after them, and after the constructor, the buffer holds a
     * uniform black veil, so the read position makes no difference for partial draws.
     */
    public static final void drawRegion(int x, int y, int width, int height)
    {
        GameCanvas.currentDirect.drawPixels(pixelBuffer, true, 0, 168, x, y, width, height, 0, 8888);
    }

    /**
     * Scene for a plain attack with an optional counter. Like playBattleAnimation, it is skipped
     * when animations are off or a unit is on side 3, and it plays track 2 when music is on. The
     * attacker plays sequence 1 until finished, then the defender plays hit 5 for 10 frames and
     * its bar drains; if counterDamage is not 0, the roles swap for the counter. damage and
     * counterDamage are hp changes, negative for a loss, shown against current hp only; no unit is
     * changed.
     */
    public static final void playAttackAnimation(Unit unit, Unit target, int damage, int counterDamage)
    {
        if(!Battle.animationsEnabled)
            return;
        if(unit.side != 3 && target.side != 3)
        {
            pauseBriefly();
            if(Battle.musicOn)
            {
                GameCanvas.stopMusic();
                GameCanvas.playTrack(2);
            }
            Actor attacker = new Actor("fighter_" + unit.type);
            Actor defender = new Actor("fighter_" + target.type);
            Actor background = new Actor("bf_bg" + (Scene.backgroundIndex + 1));
            background.setSequence(0, true);
            int ax;
            int ay;
            int dx;
            int dy;
            if(unit.side == 1)
            {
                ax = 50;
                ay = 90;
                dx = 126;
                dy = 126;
            } else
            {
                ax = 126;
                ay = 126;
                dx = 50;
                dy = 90;
            }
            attacker.setSequence(0, true);
            defender.setSequence(0, true);
            for(int i = 0; i < 10; i++)
            {
                GameCanvas.markFrameStart();
                screen.clearScreen(0);
                drawBattleHeader(unit, target);
                drawHpBar(unit.hp, unit.maxHp, 0, unit.side);
                drawHpBar(target.hp, target.maxHp, 0, target.side);
                background.draw(GameCanvas.currentGraphics, 84, 107);
                attacker.draw(GameCanvas.currentGraphics, ax, ay);
                defender.draw(GameCanvas.currentGraphics, dx, dy);
                screen.present();
                attacker.advance();
                defender.advance();
                GameCanvas.waitFrames(Battle.frameDelay);
            }

            attacker.setSequence(1, true);
            defender.setSequence(0, true);
            while(!attacker.finished) 
            {
                GameCanvas.markFrameStart();
                screen.clearScreen(0);
                drawBattleHeader(unit, target);
                drawHpBar(unit.hp, unit.maxHp, 0, unit.side);
                drawHpBar(target.hp, target.maxHp, 0, target.side);
                background.draw(GameCanvas.currentGraphics, 84, 107);
                attacker.draw(GameCanvas.currentGraphics, ax, ay);
                defender.draw(GameCanvas.currentGraphics, dx, dy);
                screen.present();
                attacker.advance();
                defender.advance();
                GameCanvas.waitFrames(Battle.frameDelay);
            }
            defender.setSequence(5, true);
            for(int i = 0; i < 10; i++)
            {
                GameCanvas.markFrameStart();
                screen.clearScreen(0);
                drawBattleHeader(unit, target);
                drawHpBar(unit.hp, unit.maxHp, 0, unit.side);
                drawHpBar(target.hp + damage, target.maxHp, target.hp, target.side);
                background.draw(GameCanvas.currentGraphics, 84, 107);
                attacker.draw(GameCanvas.currentGraphics, ax, ay);
                defender.draw(GameCanvas.currentGraphics, dx, dy);
                screen.present();
                defender.advance();
                GameCanvas.waitFrames(Battle.frameDelay);
            }

            attacker.setSequence(0, true);
            defender.setSequence(0, true);
            int step;
            // Uses the same drain step as playBattleAnimation: damage / 20, or -1 when that is 0.
            if((step = damage / 20) == 0)
                step--;
            for(int i = 0; i < 20; i++)
            {
                GameCanvas.markFrameStart();
                screen.clearScreen(0);
                drawBattleHeader(unit, target);
                drawHpBar(unit.hp, unit.maxHp, 0, unit.side);
                drawHpBar(target.hp + damage, target.maxHp, target.hp + step * i, target.side);
                background.draw(GameCanvas.currentGraphics, 84, 107);
                attacker.draw(GameCanvas.currentGraphics, ax, ay);
                defender.draw(GameCanvas.currentGraphics, dx, dy);
                screen.present();
                attacker.advance();
                defender.advance();
                GameCanvas.waitFrames(Battle.frameDelay);
            }

            if(counterDamage != 0)
            {
                attacker.setSequence(0, true);
                defender.setSequence(1, true);
                while(!defender.finished) 
                {
                    GameCanvas.markFrameStart();
                    screen.clearScreen(0);
                    drawBattleHeader(unit, target);
                    drawHpBar(unit.hp, unit.maxHp, 0, unit.side);
                    drawHpBar(target.hp + damage, target.maxHp, 0, target.side);
                    background.draw(GameCanvas.currentGraphics, 84, 107);
                    attacker.draw(GameCanvas.currentGraphics, ax, ay);
                    defender.draw(GameCanvas.currentGraphics, dx, dy);
                    screen.present();
                    attacker.advance();
                    defender.advance();
                    GameCanvas.waitFrames(Battle.frameDelay);
                }
                attacker.setSequence(5, true);
                for(int i = 0; i < 10; i++)
                {
                    GameCanvas.markFrameStart();
                    screen.clearScreen(0);
                    drawBattleHeader(unit, target);
                    drawHpBar(unit.hp + counterDamage, unit.maxHp, unit.hp, unit.side);
                    drawHpBar(target.hp + damage, target.maxHp, 0, target.side);
                    background.draw(GameCanvas.currentGraphics, 84, 107);
                    attacker.draw(GameCanvas.currentGraphics, ax, ay);
                    defender.draw(GameCanvas.currentGraphics, dx, dy);
                    screen.present();
                    attacker.advance();
                    GameCanvas.waitFrames(Battle.frameDelay);
                }

                int counterStep;
                if((counterStep = counterDamage / 20) == 0)
                    counterStep--;
                attacker.setSequence(0, true);
                defender.setSequence(0, true);
                for(int i = 0; i < 20; i++)
                {
                    GameCanvas.markFrameStart();
                    screen.clearScreen(0);
                    drawBattleHeader(unit, target);
                    drawHpBar(unit.hp + counterDamage, unit.maxHp, unit.hp + counterStep * i, unit.side);
                    drawHpBar(target.hp + damage, target.maxHp, 0, target.side);
                    background.draw(GameCanvas.currentGraphics, 84, 107);
                    attacker.draw(GameCanvas.currentGraphics, ax, ay);
                    defender.draw(GameCanvas.currentGraphics, dx, dy);
                    screen.present();
                    attacker.advance();
                    defender.advance();
                    GameCanvas.waitFrames(Battle.frameDelay);
                }

            }
        }
    }

    /**
     * Shows the logo on white and holds it for one waitFrames(1500) pause. A failed image load is
     * printed and skipped.
     */
    public final void showLogo()
    {
        try
        {
            screen.clearScreen(0xffffff);
            Image image = Image.createImage("/logo_2.png");
            GameCanvas.currentGraphics.drawImage(image, 0, 0, 0);
            screen.present();
            GameCanvas.markFrameStart();
            GameCanvas.waitFrames(1500);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Saves the battle to the YBTX_3 store, but only at the start of a turn: any side-0 unit with
     * acted set aborts with a message. count is the number of units in the list. Record 1 is 156
     * bytes: 0 level, 1-2 map size, 3 turn, 4 count, 5-8 gold big-endian, 9-85 inventory for 77
     * ids, 86-115 the stage xs, ys and marks, 116-118 zero, 119-122 view and cursor, 123-125
     * spirit, 126-155 ten drops as x, y, id.
     */
    public static final void saveGame()
    {
        byte count = 0;
        for(Unit unit = Battle.unitList.next; unit != null; unit = unit.next)
        {
            count++;
            if(unit.side == 0 && unit.acted)
            {
                Battle.stage.showMessage("\u53ea\u80fd\u5728\u56de\u5408\u5f00\u59cb\u65f6\u5b58\u6863\u3002");
                return;
            }
        }

        if(!dialogs.confirm(messageBox, "\u5b58\u50a8\u8fdb\u5ea6\u5c06\u8986\u76d6\u4ee5\u524d\u7684\u8fdb\u5ea6\uff0c\u8981\u8986\u76d6\u5417\uff1f", true))
            return;
        try
        {
            // record 1: progress, record 2: map tiles, record 3: units (45 bytes each)
            RecordStore store = RecordStore.openRecordStore("YBTX_3", true);
            System.out.println("NowRmsID:" + store.getNumRecords());
            byte data[] = new byte[156];
            // On the first save, three one-byte placeholders are added so that record ids 1, 2 and
            // 3 exist for the setRecord calls (MIDP numbers records from 1).
            if(store.getNumRecords() == 0)
            {
                store.addRecord(data, 0, 1);
                store.addRecord(data, 0, 1);
                store.addRecord(data, 0, 1);
            }
            data[0] = (byte)Battle.level;
            data[1] = (byte)Battle.map.mapWidth;
            data[2] = (byte)Battle.map.mapHeight;
            data[3] = (byte)Battle.turn;
            data[4] = count;
            data[5] = (byte)(Unit.gold >> 24 & 0xff);
            data[6] = (byte)(Unit.gold >> 16 & 0xff);
            data[7] = (byte)(Unit.gold >> 8 & 0xff);
            data[8] = (byte)(Unit.gold & 0xff);
            // Each value is narrowed to a byte. An inventory count of 200 is stored as -56, and
            // loadGame reads it back as -56 because it does not mask, so these values must stay in
            // -128..127 to round-trip.
            for(int i = 9; i < 86; i++)
                data[i] = (byte)Unit.inventory[i - 9];

            for(int i = 86; i < 96; i++)
                data[i] = (byte)Battle.stage.xs[i - 86];

            for(int i = 96; i < 106; i++)
                data[i] = (byte)Battle.stage.ys[i - 96];

            for(int i = 106; i < 116; i++)
                data[i] = Battle.stage.marks[i - 106];

            data[116] = 0;
            data[117] = 0;
            data[118] = 0;
            data[119] = (byte)Battle.map.viewX;
            data[120] = (byte)Battle.map.viewY;
            data[121] = (byte)Battle.map.cursorX;
            data[122] = (byte)Battle.map.cursorY;
            data[123] = (byte)Battle.spiritX;
            data[124] = (byte)Battle.spiritY;
            data[125] = (byte)Battle.spiritKind;
            int drop = 0;
            for(int i = 126; i < 156; i += 3)
            {
                data[i + 0] = (byte)Battle.itemDropX[drop];
                data[i + 1] = (byte)Battle.itemDropY[drop];
                data[i + 2] = (byte)Battle.itemDropIds[drop++];
            }

            store.setRecord(1, data, 0, data.length);
            store.setRecord(2, Battle.map.tiles, 0, Battle.map.tiles.length);
            // Each unit takes 45 bytes, in list order: 0 kind, 1 type, 2 side, 3 acted, 4 team, 5
            // waypoint, 6 level, 7-10 exp and 11-14 expToNext big-endian, 15-26 hp, maxHp, mp,
            // maxMp, attack and defense as 16-bit big-endian, 27 attackRange, 28 moveRange, 29
            // weapon, 30 armor, 31-34 x, y, originX, originY, 35-44 skills.
            byte units[] = new byte[45 * count];
            Unit unit = Battle.unitList.next;
            for(int i = 0; i < count; i++)
            {
                int base = i * 45;
                units[base + 0] = unit.kind;
                units[base + 1] = (byte)unit.type;
                units[base + 2] = (byte)unit.side;
                if(unit.acted)
                    units[base + 3] = 1;
                else
                    units[base + 3] = 0;
                units[base + 4] = (byte)unit.team;
                units[base + 5] = (byte)unit.waypoint;
                units[base + 6] = unit.level;
                units[base + 7] = (byte)(unit.exp >> 24 & 0xff);
                units[base + 8] = (byte)(unit.exp >> 16 & 0xff);
                units[base + 9] = (byte)(unit.exp >> 8 & 0xff);
                units[base + 10] = (byte)(unit.exp & 0xff);
                units[base + 11] = (byte)(unit.expToNext >> 24 & 0xff);
                units[base + 12] = (byte)(unit.expToNext >> 16 & 0xff);
                units[base + 13] = (byte)(unit.expToNext >> 8 & 0xff);
                units[base + 14] = (byte)(unit.expToNext & 0xff);
                // The 16-bit split stores hp 300 as 0x01, 0x2C.
                units[base + 15] = (byte)(unit.hp >> 8 & 0xff);
                units[base + 16] = (byte)(unit.hp & 0xff);
                units[base + 17] = (byte)(unit.maxHp >> 8 & 0xff);
                units[base + 18] = (byte)(unit.maxHp & 0xff);
                units[base + 19] = (byte)(unit.mp >> 8 & 0xff);
                units[base + 20] = (byte)(unit.mp & 0xff);
                units[base + 21] = (byte)(unit.maxMp >> 8 & 0xff);
                units[base + 22] = (byte)(unit.maxMp & 0xff);
                units[base + 23] = (byte)(unit.attack >> 8 & 0xff);
                units[base + 24] = (byte)(unit.attack & 0xff);
                units[base + 25] = (byte)(unit.defense >> 8 & 0xff);
                units[base + 26] = (byte)(unit.defense & 0xff);
                units[base + 27] = (byte)unit.attackRange;
                units[base + 28] = (byte)unit.moveRange;
                units[base + 29] = unit.weapon;
                units[base + 30] = unit.armor;
                units[base + 31] = (byte)unit.x;
                units[base + 32] = (byte)unit.y;
                units[base + 33] = (byte)unit.originX;
                units[base + 34] = (byte)unit.originY;
                for(int j = 0; j < 10; j++)
                    units[base + 35 + j] = unit.skills[j];

                unit = unit.next;
            }

            store.setRecord(3, units, 0, units.length);
            store.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return;
        }
        dialogs.show(messageBox, "\u4fdd\u5b58\u5b8c\u6bd5\u3002");
    }

    /**
     * Restores what saveGame wrote. With resume false it asks first, while resume true, as passed
     * by runBattle, skips the question. An empty store shows a message and returns. Any exception
     * skips the rest and is printed, but map.rebuild and the pause still run.
     */
    public static final void loadGame(boolean resume)
    {
        if(!resume && !dialogs.confirm(messageBox, "\u8981\u8bfb\u53d6\u5f53\u524d\u8fdb\u5ea6\u5417\uff1f", true))
            return;
        try
        {
            RecordStore store = RecordStore.openRecordStore("YBTX_3", true);
            System.out.println("SrNum:" + store.getNumRecords());
            System.out.println("SrID:" + store.getNextRecordID());
            if(store.getNumRecords() < 1)
            {
                dialogs.show(messageBox, "\u6ca1\u6709\u4efb\u4f55\u8fdb\u5ea6\u53ef\u4ee5\u8bfb\u53d6\u3002");
                store.closeRecordStore();
                return;
            }
            // prepareBattle runs before any field is filled.
            gameState.prepareBattle();
            byte data[] = new byte[156];
            store.getRecord(1, data, 0);
            Battle.level = data[0];
            Battle.turn = data[3];
            byte count = data[4];
            Unit.gold = toInt(data[5], data[6], data[7], data[8]);
            for(int i = 9; i < 86; i++)
                Unit.inventory[i - 9] = data[i];

            for(int i = 86; i < 96; i++)
                Battle.stage.xs[i - 86] = data[i];

            for(int i = 96; i < 106; i++)
                Battle.stage.ys[i - 96] = data[i];

            for(int i = 106; i < 116; i++)
                Battle.stage.marks[i - 106] = data[i];

            // The level and stage map are loaded before record 2 is read, so the saved tile bytes
            // are the last thing written into map.tiles.
            Battle.map.loadLevel(Battle.level);
            Battle.stage.reset();
            Battle.stage.loadMap("/sp" + Battle.level + ".bcp");
            store.getRecord(2, Battle.map.tiles, 0);
            Battle.map.viewX = data[119];
            Battle.map.viewY = data[120];
            Battle.map.cursorX = data[121];
            Battle.map.cursorY = data[122];
            Battle.spiritX = data[123];
            Battle.spiritY = data[124];
            Battle.spiritKind = data[125];
            int drop = 0;
            for(int i = 126; i < 156; i += 3)
            {
                Battle.itemDropX[drop] = data[i + 0];
                Battle.itemDropY[drop] = data[i + 1];
                Battle.itemDropIds[drop++] = data[i + 2];
            }

            byte units[] = new byte[45 * count];
            store.getRecord(3, units, 0);
            for(int i = 0; i < count; i++)
            {
                int base = i * 45;
                // createUnit gets the kind byte as a decimal string, so kind 7 becomes the string
                // 7.
                Unit unit = gameState.createUnit(units[base + 1], units[base + 2], "" + units[base + 0]);
                if(units[base + 3] != 0)
                    unit.acted = true;
                else
                    unit.acted = false;
                unit.team = units[base + 4];
                unit.waypoint = units[base + 5];
                // initByType runs before the saved values are applied, so the saved stats replace
                // the type defaults.
                unit.initByType(1);
                unit.level = units[base + 6];
                unit.exp = toInt(units[base + 7], units[base + 8], units[base + 9], units[base + 10]);
                unit.expToNext = toInt(units[base + 11], units[base + 12], units[base + 13], units[base + 14]);
                // toShort is unsigned, so stats round-trip only in 0..65535, and a saved -1 comes
                // back as 65535. Byte fields such as waypoint are read without masking, so a
                // waypoint of -1 comes back as -1.
                unit.hp = toShort(units[base + 15], units[base + 16]);
                unit.maxHp = toShort(units[base + 17], units[base + 18]);
                unit.mp = toShort(units[base + 19], units[base + 20]);
                unit.maxMp = toShort(units[base + 21], units[base + 22]);
                unit.attack = toShort(units[base + 23], units[base + 24]);
                unit.defense = toShort(units[base + 25], units[base + 26]);
                unit.attackRange = units[base + 27];
                unit.moveRange = units[base + 28];
                unit.weapon = units[base + 29];
                unit.armor = units[base + 30];
                unit.x = units[base + 31];
                unit.y = units[base + 32];
                unit.originX = units[base + 33];
                unit.originY = units[base + 34];
                unit.acted = false;
                for(int j = 0; j < 10; j++)
                    unit.skills[j] = units[j + base + 35];

            }

            store.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        Battle.map.rebuild();
        pauseBriefly();
    }

    /**
     * Requests garbage collection, then sleeps for 300 ms. Used between heavy scenes and after
     * loading.
     */
    public static final void pauseBriefly()
    {
        System.gc();
        try
        {
            Thread.sleep(300L);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Combines four big-endian bytes, each taken unsigned, into an int. Here + equals |, because
     * the shifted bytes do not overlap. Bytes 0, 0, 1, 0x2C give 300, and four 0xFF bytes give -1.
     */
    public static final int toInt(byte b1, byte b2, byte b3, byte b4)
    {
        return ((b1 & 0xff) << 24) + ((b2 & 0xff) << 16) + ((b3 & 0xff) << 8) + (b4 & 0xff);
    }

    /**
     * Big-endian, and the result is always 0..65535.
     */
    public static final int toShort(byte b1, byte b2)
    {
        return ((b1 & 0xff) << 8) + (b2 & 0xff);
    }

    /**
     * Shows one page of credits in a full-screen 168x168 text box.
     */
    public static final void showCopyright()
    {
        Menu statusMenu = new Menu(0, 0, 168, 168, 0xffffff, 0xaaaaaa, 0, 0);
        dialogs.show(statusMenu, "  \u300a\u4f63\u5175\u5929\u4e0b\u4e4b\u71c3\u70e7\u8fdc\u5f81v1.0\u300b\u7248\u6743\u6240\u6709\uff1a\u67d0\u67d0\u6e38\u620f\u5de5\u4f5c\u5ba4\u3002");
    }

    /**
     * Set at the end of the constructor.
     */
    public static Game instance = null;
    /**
     * The canvas that every drawing call here goes through, assigned in the constructor.
     */
    public static GameCanvas screen;
    public static Battle gameState = null;
    public static DialogManager dialogs = null;
    /**
     * Shared message and confirmation box, created in run after the intro.
     */
    public static Menu messageBox = null;
    public static Menu mainMenu = null;
    /**
     * Shared by the shop submenus and every list they build. It is created on first use by buyMenu
     * or sellMenu, and the list methods assume it exists.
     */
    public static Menu itemMenu = null;
    public static Menu battleMenu = null;
    /**
     * Set during the intro, cleared by runBattle and reloaded by run.
     */
    public static Image coverImage = null;
    public static Image titleImage = null;
    /**
     * Holds a value only between loadTownImages and unloadTownImages.
     */
    public static Image cityBackground = null;
    public static Image cityShopImages[] = null;
    static Image nameImage = null;
    public static Actor townDialog = null;
    /**
     * 168 times 168 ARGB ints. It holds a frame snapshot during fadeOut; otherwise it holds a
     * uniform black colour whose alpha setAlpha sets, 170 as a veil and 64 while fading.
     */
    public static int pixelBuffer[] = new int[28224];
    /**
     * Set by the battle menu's quit choice, checked by the phase and level loops, and cleared by
     * run.
     */
    public static boolean exitRequested = false;
    /**
     * Shared effect sprite. Its sequence is set to SKILL_GRAPHIC_INDEX[skill] before each cast
     * animation.
     */
    public static Actor effectSprite = new Actor("effect_bf");
    /**
     * One flag per item id, 77 in all. loadTownImages and runTown clear them, and buyItems lists
     * only flagged ids.
     */
    public static boolean itemFlags[] = new boolean[77];
    /**
     * Paid credits, starting at 1 until loadCreditRecord reads the stored byte. startGame needs
     * creditCount * 2 >= Battle.level.
     */
    public static byte creditCount = 1;
    /**
     * A 22x22 tile built lazily by the first method that needs it; see the note in runEnemyPhase.
     */
    public static int highlightTile[] = null;
}
