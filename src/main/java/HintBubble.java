/*
 * Shows timed speech bubbles above an actor and sliding dialogue panels, with text from the string
 * table or from tagged dialogue lines. show resets state and wraps the text, then each frame
 * update moves timers, scrolling and the line index while paint draws the result; both handle the
 * chained next panel before this one. A tagged line starts with '#', its second character picks
 * the placement (yOffset 0 or 153) and its third the speaker. A panel spawns one chained panel for
 * lines whose placement digit isn't '0', and the two pass the ready flag back and forth through
 * GameEngine.activeBubble. The three sprites are static, so every panel shares them and each panel
 * show recreates them.
 */
import javax.microedition.lcdui.Graphics;

final class HintBubble {
   /**
    * Panel top for yOffset 0; paint copies GameEngine.dialogueY into it on every call, before the
    * active check.
    */
   static int baseY = 37;

   private Actor target = null;
   private FontMetrics textLayout = null;
   /**
    * Chained panel created by update for lines whose placement digit isn't '0'; paint and update
    * handle it before this bubble.
    */
   private HintBubble next = null;
   /**
    * Frames each page stays before advancing on its own; zero means a key press advances it, as
    * isManual reports.
    */
   private int holdTime = 0;
   private int timer = 0;
   /**
    * First wrapped line drawn; bubbles page by 2 lines and panels by 3, the same counts paint
    * passes to drawWrapped.
    */
   private int scroll = 0;
   private boolean showing = false;
   /**
    * Animation progress: bubbles grow it to maxWidth and shrink it to 0, panels run it between -50
    * and 1 and add it to their drawing Y.
    */
   private int slide = 0;
   private int lastIndex;
   /**
    * Last line handed out; can run ahead of index while lines go to the chained panel.
    */
   private int nextIndex;
   private int index;
   private boolean literal = false;      // true = text from the string table, false = tagged dialogue line
   boolean active = false;
   private boolean ready = true;          // whether this bubble currently shows its text
   /**
    * Set by jumpTo so that, once slid out, update reopens at jumpTarget instead of closing.
    */
   private boolean jumpPending = false;
   private int jumpTarget;
   static Sprite cornerSprite = null;
   static Sprite arrowSprite = null;      // continue indicator
   static Sprite markerSprite = null;     // speaker portrait
   /**
    * Static, so the last shown actor bubble sets the width every bubble paints with.
    */
   static int maxWidth = 160;

   final void show(Actor actor, FontMetrics layout, boolean fromStringTable, int start, int last, int hold) {
      this.clear();
      this.next = null;
      this.target = actor;
      this.textLayout = layout;
      this.literal = fromStringTable;
      this.nextIndex = start;
      this.index = start;
      this.lastIndex = last;
      // A negative hold is stored as zero, meaning manual advance; actor bubbles then replace zero
      // with 30 frames.
      if (hold <= 0) {
         this.holdTime = 0;
      } else {
         this.holdTime = hold;
      }

      this.timer = 0;
      this.scroll = 0;
      this.showing = true;
      this.slide = -50;
      this.ready = true;
      if (this.target != null) {
         // Speech bubble above an actor
         String text = this.currentText();
         this.textLayout.measure(text);
         // Width is measured text plus 4, e.g. text 100 wide gives 104; indexes 32 and 33 add 10,
         // and the cap below is 160.
         maxWidth = FontMetrics.measuredWidth() + 4;
         if (this.index == 32 || this.index == 33) {
            maxWidth += 10;
         }

         if (maxWidth > 160) {
            maxWidth = 160;
         }

         // Leaves 2 pixels of padding on each side inside the bubble.
         this.lineMetrics = this.textLayout.wrap(text, maxWidth - 2 - 2, 0);
         if (this.holdTime == 0) {
            this.holdTime = 30;
         }

         this.slide = 0;
      } else {
         // Dialogue panel: recreate the shared sprites
         this.yOffset = 0;
         this.jumpPending = false;
         // Static sprites: showing any panel replaces the ones a previous panel was drawing.
         cornerSprite = null;
         cornerSprite = new Sprite(GameEngine.uiAnimations[10], 0, 0);
         cornerSprite.setAnimation(18, -1);
         arrowSprite = null;
         arrowSprite = new Sprite(GameEngine.uiAnimations[8], 0, 0);
         arrowSprite.setAnimation(5, -1);
         markerSprite = null;
         markerSprite = new Sprite(GameEngine.uiAnimations[8], 0, 0);
         markerSprite.setAnimation(0, -1);
         // Wrap text to lines that fit inside the panel
         this.lineMetrics = this.textLayout.wrap(this.currentText(), 109, 0);
         this.ready = true;
         // Only panels with hold 0 notify the hook; update calls onClose under the same hold test.
         if (this.holdTime == 0 && GameEngine.dialogueHook != null) {
            GameEngine.dialogueHook.onOpen();
         }

         GameEngine.playSfx(41);
      }

      this.active = true;
   }

   final void clear() {
      this.target = null;
      this.textLayout = null;
      this.lineMetrics = null;
      this.active = false;
   }

   static void releaseSprites() {
      cornerSprite = null;
      arrowSprite = null;
      markerSprite = null;
   }

   /**
    * This also sets yOffset and the portrait animation from the tag. Paint and update rely on that
    * side effect each time they call it.
    */
   private String currentText() {
      if (this.literal) return GameEngine.getString(this.index);
      // E.g. "#12Hello" sets yOffset 153, portrait animation 6 and returns "Hello".
      if (GameEngine.textLines[this.index].startsWith("#")) {
         if (GameEngine.textLines[this.index].charAt(1) == '0') {
            this.yOffset = 0;
         } else {
            this.yOffset = 153;
         }
         // Portraits change only while the shared sprite exists, so bubbles shown before any panel
         // skip this.
         if (markerSprite != null) {
            switch (GameEngine.textLines[this.index].charAt(2)) {
               case '0':
                  // Speaker 0 has two portraits, chosen by hero parameter 16.
                  if (GameEngine.hero.params[16] == 2) markerSprite.setAnimation(10, -1);
                  else markerSprite.setAnimation(0, -1);
                  break;
               case '1': markerSprite.setAnimation(1, -1); break;
               case '2': markerSprite.setAnimation(6, -1); break;
               case '3':
               case '8': markerSprite.setAnimation(2, -1); break;
               case '4': markerSprite.setAnimation(7, -1); break;
               case '5': markerSprite.setAnimation(3, -1); break;
               case '6': markerSprite.setAnimation(8, -1); break;
               case '7': markerSprite.setAnimation(6, -1); break;
               default: markerSprite.setAnimation(4, -1);
            }
         }
         return GameEngine.textLines[this.index].substring(3);
      }
      return GameEngine.textLines[this.index];
   }

   final boolean isManual() {
      return this.holdTime <= 0;
   }

   final boolean isShowing() {
      return this.showing;
   }

   private boolean isChained() {
      // Dereferences GameEngine.activeBubble, so that must be set whenever a panel updates.
      return this == GameEngine.activeBubble.next;
   }

   private void jumpTo(int target) {
      // Starts the slide-out; update then reopens at target rather than closing.
      this.showing = false;
      this.jumpPending = true;
      this.jumpTarget = target;
   }

   private void hide() {
      // Slide-out with no reopen, so update ends the run once slide passes -50.
      this.showing = false;
      this.jumpPending = false;
   }

   private short[] lineMetrics = null;
   private int yOffset;


   final void paint() {
      baseY = GameEngine.dialogueY;
      if (!this.active) return;

      // The chained panel is drawn first, so this one is drawn over it.
      if (this.next != null) this.next.paint();

      if (this.target != null) {
         // --- Speech bubble above an actor ---
         int bubbleX;
         // centre the bubble on the actor, clamp to screen
         if ((bubbleX = -maxWidth / 2 + this.target.screenX) < 0) bubbleX = 0;
         else if (bubbleX + maxWidth > 176) bubbleX = 176 - maxWidth;

         // Y: place the bubble above the actor
         int bubbleTopY = RenderUtil.max(-74 + this.target.screenY, (this.target.bounds[1] - this.target.bounds[3] >> 8) + this.target.screenY - 26);
         int bubbleH = 26;
         int visX;
         int visY;
         int visH;
         // Opening grows slide by 20 a frame, scaling the box from its bottom centre; e.g.
         // maxWidth 100, slide 40 gives a 40 by 10 box offset 30 to the right.
         if (this.showing && this.slide < maxWidth) {
            this.slide += 20;
            if (this.slide >= maxWidth) this.slide = maxWidth;
            // Grow from centre-bottom upward
            visX = bubbleX + (maxWidth - this.slide >> 1);
            visY = bubbleTopY + bubbleH - (visH = this.slide * bubbleH / maxWidth);
            RenderUtil.setColor(-1);
            RenderUtil.fillRoundRect(visX, visY, this.slide, visH, 14, 10);
            RenderUtil.setColor(0);
            RenderUtil.drawRoundRect(visX, visY, this.slide, visH, 14, 10);
         } else if (!this.showing) {
            // Closing shrinks by 20 a frame; once slide would drop below 0, or already is 0, the
            // bubble clears itself and paint and update stop handling it.
            if (this.slide > 0) {
               this.slide -= 20;
               visX = bubbleX + (maxWidth - this.slide >> 1);
               if (this.slide < 0) {
                  this.slide = 0;
                  this.clear();
                  return;
               } else {
                  visY = bubbleTopY + bubbleH - (visH = this.slide * bubbleH / maxWidth);
                  RenderUtil.setColor(-1);
                  RenderUtil.fillRoundRect(visX, visY, this.slide, visH, 14, 10);
                  RenderUtil.setColor(0);
                  RenderUtil.drawRoundRect(visX, visY, this.slide, visH, 14, 10);
               }
            } else {
               this.clear();
               return;
            }
         } else {
            boolean facingLeft = false;
            RenderUtil.setColor(-1);
            RenderUtil.fillRoundRect(bubbleX, bubbleTopY, maxWidth, bubbleH, 14, 10);
            RenderUtil.setColor(0);
            RenderUtil.drawRoundRect(bubbleX, bubbleTopY, maxWidth, bubbleH, 14, 10);
            facingLeft = Actor.directionOf(this.target.facing) == 0;
            int tailX = bubbleX + (maxWidth >> 1);
            if (facingLeft) tailX -= 5;
            int tailY = bubbleTopY + bubbleH;
            // The tail tip uses the bounds centre only when that lies left of screenX for
            // facingLeft, or right of it otherwise; else screenX itself.
            int targetX = GameEngine.toScreenX(this.target.bounds[0] + (this.target.bounds[2] - this.target.bounds[0]) / 2);
            if (!(facingLeft && this.target.screenX > targetX || !facingLeft && this.target.screenX < targetX)) targetX = this.target.screenX;
            RenderUtil.setColor(-1);
            RenderUtil.fillTriangle(tailX, tailY, tailX + 5, tailY, targetX, tailY + 5);          // bubble tail pointing at the actor
            RenderUtil.setColor(0);
            RenderUtil.drawLine(tailX - 1, tailY, targetX, tailY + 5);
            RenderUtil.drawLine(tailX + 5 + 1, tailY, targetX, tailY + 5);


            // Rewrapped each frame with the same "\\1" prefix drawWrapped receives, so metrics and
            // drawn text agree; two lines from scroll are drawn, centred 13 below the top.
            this.lineMetrics = this.textLayout.wrap("\\1" + this.currentText(), maxWidth - 2 - 2, 0);
            this.textLayout.setPalette(1);
            this.textLayout.drawWrapped(RenderUtil.graphics, "\\1" + this.currentText(),
                    this.lineMetrics, bubbleX + maxWidth / 2, bubbleTopY + 13, this.scroll, 2, Graphics.HCENTER | Graphics.VCENTER);
         }
      } else {
         // --- Dialogue panel ---
         this.lineMetrics = this.textLayout.wrap("\\0" + this.currentText(), 105, 0);

         // At yOffset 0 the panel sits at baseY and moves with slide; otherwise it sits at yOffset
         // and moves the opposite way.
         if (this.yOffset == 0) {
            cornerSprite.setPosition(88, baseY + 24 + this.slide);
            markerSprite.setPosition(5, baseY + 2 + this.slide);
         } else {
            cornerSprite.setPosition(88, 1 - slide + 24 + yOffset);
            markerSprite.setPosition(5, 1 - this.slide + 2 + yOffset);
        }
         
         cornerSprite.draw();
         // A waiting panel holds its portrait on frame 0.
         if (!this.ready) markerSprite.setFrame(0);
         markerSprite.draw();

         // Dimmed overlay, then the speaker name badge
         RenderUtil.fillOverlay(-2130706433);
         
         this.textLayout.setPalette(0);
         RenderUtil.graphics.setColor(16777215);
         int speakerOffset = 0;
         // Name is string 291 plus the speaker digit, e.g. tag "#03" gives string 294.
         String speaker = GameEngine.getString(GameEngine.textLines[this.index].charAt(2) - 48 + 291);
         this.textLayout.measure(speaker);
         this.textLayout.setPalette(1);
         // A waiting panel draws only sprites and overlay, with no name, text or arrow.
         if (this.ready) {
            if (this.yOffset == 0) {
               RenderUtil.fillRect(RenderUtil.graphics, 54,
                     baseY + 11 + slide - FontMetrics.measuredHeight() + 2 + speakerOffset, FontMetrics.measuredWidth() + 1, FontMetrics.measuredHeight() - 2);
               this.textLayout.drawString(RenderUtil.graphics, speaker, 55, 11 + baseY + 2 + this.slide, Graphics.BOTTOM | Graphics.LEFT);
            } else {
               RenderUtil.fillRect(RenderUtil.graphics, 54,
                     1 - this.slide + 11 + this.yOffset - FontMetrics.measuredHeight() + 2 + speakerOffset, FontMetrics.measuredWidth() + 1, FontMetrics.measuredHeight() - 2);
               this.textLayout.drawString(RenderUtil.graphics, speaker, 55, 1 - this.slide + 11 + this.yOffset + 2, Graphics.BOTTOM | Graphics.LEFT);
            }

            // Text appears only once slide reaches 1, the end of the slide-in.
            if (this.slide >= 1) {
               this.textLayout.setPalette(0);
               if (this.yOffset == 0) {
                  this.textLayout.drawWrapped(RenderUtil.graphics, "\\0" + this.currentText(), this.lineMetrics, 61, baseY + 30 + 3, this.scroll, 3, Graphics.LEFT | Graphics.VCENTER);
               } else {
                  this.textLayout.drawWrapped(RenderUtil.graphics, "\\0" + this.currentText(), this.lineMetrics, 61, 30 + this.yOffset, this.scroll, 3, Graphics.LEFT | Graphics.VCENTER);
               }
            } else {
               return;
            }
         } else {
            return;
         }

         // Continue arrow for manually advanced dialogue
         if (this.holdTime <= 0 && this.ready) {
            if (this.yOffset == 0) {
               arrowSprite.setPosition(158, baseY + 12 - 5);
            } else {
               arrowSprite.setPosition(158, 12 + this.yOffset - 5 - this.slide);
            }
            arrowSprite.draw();
         }
      }
   }

   final void update() {
      if (!this.active) return;
      // Hero state 19 cancels dialogue through GameEngine.skipDialogue before anything else runs.
      if (GameEngine.hero.state == 19) {
         GameEngine.skipDialogue();
        return;
      }

      // The chained panel runs first; its hand-off can change this bubble's index and ready in the
      // same frame.
      if (this.next != null) this.next.update();

      // A waiting panel freezes while showing, unless its chained panel is also waiting, in which
      // case it takes the turn back; slide-outs and pending jumps still run.
      if (!this.ready && !this.jumpPending) {
         if (this.next != null && !this.next.ready) {
            this.ready = true;
         } else if (this.showing) {
            return;
         }
      }

      if (this.target != null) {
         // Paging waits until the open or close animation finishes.
         if (this.showing && this.slide < maxWidth || !this.showing && this.slide > 0) return;
         // Auto paging: scroll two lines per hold period, then move to the next entry
         ++this.timer;
         // Clamping lets the test below fire once the wait is over; e.g. hold 30 fires on the 30th
         // frame.
         if (this.timer > this.holdTime) this.timer = this.holdTime;
         if (this.timer == this.holdTime) {
            // lineMetrics[0] serves as the line count: with 5 lines scroll goes 0, 2, 4, then 6 is
            // not below 5, so the next entry is taken.
            if (this.scroll + 2 < this.lineMetrics[0]) {
               this.scroll = this.scroll + 2;
               this.timer = 0;
               return;
            }
            if (this.index < this.lastIndex) {
               ++this.index;
               this.scroll = 0;
               this.timer = 0;
               this.lineMetrics = this.textLayout.wrap(this.currentText(), maxWidth - 2 - 2, 0);
               return;
            }
            // After the last entry the bubble starts shrinking and paint clears it.
            this.showing = false;
         }
      } else {
         // Dialogue: animate sprites
         cornerSprite.update(RenderUtil.frameTime);
         markerSprite.update(RenderUtil.frameTime);
         arrowSprite.update(RenderUtil.frameTime);
         // Slide-in steps by 16 and clamps at 1: -50, -34, -18, -2, then 14 becomes 1.
         if (this.showing && this.slide < 1) {
            this.slide += 16;
            if (this.slide >= 1) this.slide = 1;
            return;
         }
         if (!this.showing) {
            // Slide-out steps by 16 until slide is at or below -50; only then does a jump or close
            // happen.
            if (this.slide > -50) {
               this.slide -= 16;
               return;
            }
            if (this.jumpPending) {
               // Reopening starts from 0, so the slide-in takes one step.
               this.slide = 0;
               this.showing = true;
               this.index = this.jumpTarget;
               this.scroll = 0;
               this.timer = 0;
               return;
            }
            // Only the owning panel tears down the pair and calls onClose; a chained panel waits
            // slid out until the owner clears it.
            if (!this.isChained()) {
               this.clear();
               if (this.next != null) this.next.clear();

               this.next = null;
               if (this.holdTime == 0 && GameEngine.dialogueHook != null) {
                  GameEngine.dialogueHook.onClose();
               }
            }
            return;
         }

         ++this.timer;
         if (this.timer > this.holdTime) this.timer = this.holdTime;
         // Advance when the hold time runs out, or on a key press for manual dialogue
         if (this.holdTime > 0 && this.timer == this.holdTime || this.holdTime <= 0 && GameEngine.isKeyHeld(16416)) {
            GameEngine.playSfx(22);
            // Panels page three lines at a time, e.g. 7 lines show from 0, 3, then 6 before the
            // next entry.
            if (this.scroll + 3 < this.lineMetrics[0]) {
               // Finish paging through current text block first
               this.scroll = this.scroll + 3;
               this.timer = 0;
               return;
            }

            // Reaching lastIndex ends the run: a chained panel hides itself and the owner, the
            // owner hides itself and its chained panel.
            if (this.index >= this.lastIndex || this.nextIndex >= this.lastIndex) {
               if (this.isChained()) {
                  this.hide();
                  GameEngine.activeBubble.hide();
               } else {
                  this.hide();
                  if (this.next != null) this.next.hide();
               }
               return;
            }

            // nextIndex is raised to index first, since jumps and hand-offs can set index
            // directly.
            if (this.nextIndex < this.index) this.nextIndex = this.index;
            ++this.nextIndex;
            if (this.isChained()) {
               // Lines flagged for this bubble continue here
               if (GameEngine.textLines[this.nextIndex].startsWith("#") && GameEngine.textLines[this.nextIndex].charAt(1) != '0') {
                  ++this.index;
                  this.scroll = 0;
                  this.timer = 0;
                  this.lineMetrics = this.textLayout.wrap(this.currentText(), 109, 0);
                  return;
               }

               // Otherwise the turn goes back to the owner, which takes the line.
               this.ready = false;
               GameEngine.activeBubble.ready = true;
               // Compares the new line's speaker digit with the owner's current line.
               if (GameEngine.textLines[this.nextIndex].charAt(2) != GameEngine.textLines[GameEngine.activeBubble.index].charAt(2)) {
                  // Different speaker: slide the other bubble out and back in
                  GameEngine.activeBubble.jumpTo(this.nextIndex);
                  return;
               }
               GameEngine.activeBubble.index = this.nextIndex;
               GameEngine.activeBubble.scroll = 0;
               GameEngine.activeBubble.timer = 0;
               // The first bubble updates after this one in the same frame: the press is used up here.
               GameEngine.releaseKey(16416);
               return;
            }

            if (GameEngine.textLines[this.nextIndex].startsWith("#")) {
               if (GameEngine.textLines[this.nextIndex].charAt(1) != '0') {
                  // Line for the second bubble: create it or pass the line on
                  if (this.next == null) {
                     // Created with the same layout, source, end and hold, starting at the flagged
                     // line; its show also recreates the shared sprites.
                     this.next = new HintBubble();
                     this.next.show(null, this.textLayout, this.literal, this.nextIndex, this.lastIndex, this.holdTime);
                  } else {
                     this.next.ready = true;
                     // Compares the speaker digit with the previous line's.
                     if (GameEngine.textLines[this.nextIndex].charAt(2) != GameEngine.textLines[this.nextIndex - 1].charAt(2)) {
                        // Speaker changed: slide out and back in
                        this.next.jumpTo(this.nextIndex);
                        return;
                     }
                     this.next.index = this.nextIndex;
                     this.next.scroll = 0;
                     this.next.timer = 0;
                  }

                  // The owner waits until the chained panel hands the turn back.
                  this.ready = false;
                  return;
               }

               // Line for this bubble: make it the active one
               if (this.next != null) {
                  this.ready = true;
                  this.next.ready = false;
               }
               if (GameEngine.textLines[this.nextIndex].charAt(2) != GameEngine.textLines[this.nextIndex - 1].charAt(2)) {
                  // Speaker changed: slide out and back in
                  this.ready = true;
                  this.jumpTo(this.nextIndex);
                  return;
               }
            }

            // Untagged lines, and same-speaker lines for this panel, just advance index by one and
            // rewrap.
            ++this.index;
            this.scroll = 0;
            this.timer = 0;
            this.lineMetrics = this.textLayout.wrap(this.currentText(), 109, 0);
         }
      }
   }
}
