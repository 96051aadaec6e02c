package app.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{

    private static int[] cacheTable;

	private static int bufferLength;
	private static int bufferLength2;

	private static byte[] IEND_TAG=
	{
		73, 69, 78, 68
	};  // "IEND"

	private static byte[] IDAT_TAG=
	{
		73, 68, 65, 84
	};  // "IDAT"
	private static int currentLevel;
	private static int animStep4;

	private static boolean hasUpdated=false;
	private static Font smallFont=Font.getFont(64, 1, Font.SIZE_SMALL);// small proportional bold font
	private static Font fontBold=Font.getFont(64, 1, Font.SIZE_LARGE);;// large proportional bold font
	private static Font fontSmall=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);// small system plain font
	private static int textColor;
	private static int pendingKey=-1;
	private static int heldKey=-1;
	private static int scrollOffset=0;
	private static int scrollTarget=0;
	private static int screenHeight=208;
	private static int fadeLevel;
	private static int cardOffset;
	private static boolean soundOn;
	private static boolean flagB;
	private static int coinCount2;
	private static int animTimer;
	private static byte[] settings;
	private static byte[] tileData;
	private static boolean gameOver;
	private static boolean isLoading;
	private static boolean isDirty;
	private static String[] labels=new String[320];
	private static boolean dirty;
	private static Graphics graphics;
	private static boolean hasSaved;
	private static int firstValue;
	private static int secondValue;
	private static int thirdValue;
	private static int fourthValue;
	private static int fifthValue;
	private static int sixthValue;
	private static int[] entryValues=new int[150];
	private static String[] entryTexts=new String[150];
	private static int boardX;
	private static int boardY;
	private static int boardWidth2;
	private static int boardHeight2;
	private static int ax;
	private static int ay;
	private static int activeFont;
	private static int barH;
	private static byte[] dataBytes;
	private static byte[] extraBytes;
	private static int[] dataValues;
	private static String currentText;
	private static int cellSize;
	private static int animTick;
	private static boolean animating;
	private static int coinCount;
	private static int activeSlot;
	private static boolean actionPending;
	private static int emptySlot;
	private static int[] slotTypes;
	private static int[] actionArgs;
	private static int[] nodeValue;
	private static int activeTab;
	private static int cursorRow;
	private static int cursorX2;
	private static int noPair;
	private static int[] leftPieces;
	private static int[] colsA;
	private static int[] bonusPieces;
	private static int[] colsB;
	private static int[] slotC;
	private static int[] slotD;
	private static int[] slotMinX;
	private static int[] slotMaxX;
	private static int[] bottomRow;
	private static int[] moatStarts;
	private static int[] atkArr;
	private static int[] barMin;
	private static int[] barMax;
	private static int[] barrackLevel;
	private static int[] assignedTo;
	private static int[] barrackCharge;
	private static int[] cardLevel;
	private static boolean bonusVisible;
	private static int frameDelay;
	private static int fxIndex;
	private static boolean animating2;
	private static int bgX;
	private static int storyProgress;
	private static int[] activeCard;
	private static int[] activeEffects;
	private static int[] bgDst;
	private static int[] bgCols;
	private static short[] cardData;
	private static int clipY;
	private static int clipW;
	private static int clipH;
	private static int animStep2;
	private static int animCount;
	private static int animFrame;
	private static int animDelay;
	private static int animTime;
	private static int animLoop;
	private static boolean animPlaying;
	private static boolean animPaused;
	private static boolean animDone;
	private static int eventX;
	private static int eventCount;
	private static boolean canAdvance;
	private static int hudX;
	private static int hudY;
	private static int coinSpent;
	private static int bonus;
	private static int coinLost;
	private static int coinBonus;
	private static int lastSlot;
	private static int menuH;
	private static int menuSel;
	private static int menuCount;
	private static boolean bossWarned;
	private static int cursorSpeed;
	private static int playerHp;
	private static short[] animSteps;
	private static int animStep3;
	private static int bonusIndex;
	private static int gameTime;

    private static void drawFadeGradient(int x, int y, int w, int h,
                                        int fromColor, int toColor, int steps) {

        int cX, cY;
        int amount;

        setClipRect(0, 0, 176, 208);

        // set draw color to original color
        graphics.setColor(fromColor);
        fillTriangle(0, 0, 30, 0, 0, 35);
        amount = 21;
        cX = 29;
        cY = 34;

        // gradually mix colors
        for (int i = 0; i < 10; i++) {
            // Red and blue are blended together under the 0xff00ff mask and green alone, each
            // weighted out of 256, then shifted down 8. With amount 128, black to white gives
            // 0x7f7f7f. Across the loop amount runs 21, 42 … 210, so the last band is still short
            // of toColor.
            graphics.setColor(
                    ((((fromColor & 0xff00ff) * (256 - amount) + (toColor & 0xff00ff) * amount) & 0xff00ff00) | (((fromColor & 0x00ff00) * (256 - amount) + (toColor & 0x00ff00) * amount) & 0x00ff0000)) >> 8);

            fillTriangle(176, 0 - 208 * (176 - cX) / 176, 0 - 176 * (208 - cY) / 208, 208, 176, 208);

            cX += 29;
            cY += 34;
            amount += 21;
        }

        // set draw color to final color
        graphics.setColor(toColor);
        fillTriangle(cX, 208, 176, cY, 176, 208);
        setClipRect(0, 0, 176, 208);
    }

	// returns width of given number
	private static int measureNumber(int n, int base)
	{
		int width=0;// Width

		// A do-while so that 0 still yields one digit. 305 uses frames base+5, base+0 and base+3.
		do
		{
			width+=getFrameWidth(base+n%10);

		}
		while((n/=10)>0);

		return(width);
	}

	// draws given number.
	private static void drawNumber(int n, int x, int y, int base, int align, int extraFrame)
	{
		int w=measureNumber(n, base);

		if(extraFrame>=0)
			w+=getFrameWidth(extraFrame);

		// digits are drawn right to left, so move x to the right edge
		if(align==(Graphics.HCENTER|Graphics.VCENTER)||align==(Graphics.BOTTOM|Graphics.HCENTER)||align==(Graphics.TOP|Graphics.HCENTER))
			x+=w>>1;
		else if(align==(Graphics.VCENTER|Graphics.LEFT)||align==(Graphics.BOTTOM|Graphics.LEFT)||align==(Graphics.TOP|Graphics.LEFT))
			x+=w;

		if(align==(Graphics.HCENTER|Graphics.VCENTER)||align==(Graphics.VCENTER|Graphics.LEFT)||align==(Graphics.VCENTER|Graphics.RIGHT))
			y-=getFrameHeight(base)>>1;
		else if(align==(Graphics.BOTTOM|Graphics.HCENTER)||align==(Graphics.BOTTOM|Graphics.LEFT)||align==(Graphics.BOTTOM|Graphics.RIGHT))
			y-=getFrameHeight(base);

		do
		{
			drawFrame(base+(n%10), x, y, Graphics.TOP|Graphics.RIGHT, 0);
			x-=getFrameWidth(base+(n%10));

		}
		while((n/=10)>0);

		if(extraFrame>=0)
			drawFrame(extraFrame, x, y, Graphics.TOP|Graphics.RIGHT, 0);
	}

	// draw timer clock at x,y position
	private static void drawTimer(int x, int y)
	{
		drawFrame(313, x, y, Graphics.TOP|Graphics.LEFT, 0);

		// The share animTick/cellSize of a full turn is rounded to the nearest 15 degrees, then
		// taken from 90. A quarter of cellSize gives 90, so arc 0. A cellSize of 0 is treated as
		// no progress, so arc stays 90.
		int arc=90-(((cellSize!=0)?(animTick*360)/cellSize:0)+8)/15*15;
		// The result can go down to -270. Wrapping keeps arc in 0..359 so the quadrant tests and
		// the arc%90 switch below only see multiples of 15 in that range.
		if(arc<0)
			arc+=360;

		int timerFrame=-1;
		int animation=0;

		// The quadrant is passed to drawFrame as the transform, so one set of hand frames serves
		// all four quadrants.
		if(arc>270)
			animation=1;
		else if(arc>=180)
			animation=2;
		else if(arc>90)
			animation=3;

		if(arc==90||arc==270)
			timerFrame=320;
		else
			switch(arc%90)
			{
			case 0:
				timerFrame=314;
				break;
			case 15:
				timerFrame=315;
				break;
			case 30:
				timerFrame=316;
				break;
			case 45:
				timerFrame=317;
				break;
			case 60:
				timerFrame=318;
				break;
			case 75:
				timerFrame=319;
				break;
			}

		// The 7-pixel shifts move the hand's anchor into the quadrant it points at.
		if(arc==0||arc>=270)
			y+=7;
		else if(arc>=180)
		{
			y+=7;
			x-=7;
		}
		else if(arc>90)
			x-=7;

		drawFrame(timerFrame, x+14-1, y+6, Graphics.TOP|Graphics.LEFT, animation);
	}

	// draw rounded box border on screen at required place.
	private static void drawBorder(int x, int y, int height, int frame)
	{
		// Clipping to the band of height pixels above y shows only the lower part of the
		// bottom-anchored frame. The full-screen clip is restored afterwards.
		setClipRect(0, y-height, 176, height);
		drawFrame(frame, x, y, Graphics.HCENTER|Graphics.BOTTOM, 0);
		setClipRect(0, 0, 176, 208);
	}

	// initialise menu information
	private static void showScreen(int index, int param)
	{
		clipY=index;
		clipW=0;
		clipH=param;
		animStep2=gameTime;

		if(index==4)
		{
			layoutTextBox(1024, labels[319], 0, 0, 176, 208, 11, 11, 15, true);
			animTime=gameTime+3000;
		}
		else if(index==7)
		{
			layoutTextBox(1024, labels[64], 0, 0, 176, 208, 11, 11, 15, true);
			animTime=gameTime+3000;
		}
		else if(index==5)
		{
			layoutTextBox(1024, labels[318], 0, 0, 176, 208, 11, 11, 15, true);
			animTime=gameTime+2500;
		}
		else if(index==6)
		{
            String str = bonusIndex > 2 ? replacePlaceholder(labels[139], bonusIndex - 1 + "", 1) : labels[140];
			layoutTextBox(1024, str, 0, 0, 176, 208, 11, 11, 15, true);
			animTime=gameTime+2500;
		}
		else if(index==3)
		{
			param=actionArgs[param];
			// A card at level -1 offers one choice, and any other level offers level+2. One extra
			// cell is added for the closing icon.
			int citizens=(cardLevel[param]==-1)?1:(2+cardLevel[param]);
			animCount=citizens+1;
			// Icons are 16 pixels apart. The row is centred in the 90-wide box by shifting 8
			// pixels per missing icon: 3 icons start at 78.
			animFrame=(((5-animCount)<<4)>>1)+62;
			animDelay=18;
			animTime=-1;
		}
		else
		{
			animCount=5;
			animFrame=62;
			animDelay=16;
			animTime=-1;
		}
	}

	// check if the shown state has timed out; returns true once it has been closed
	private static boolean checkStateTimeout()
	{
		if(gameTime>animTime)
		{
			// State 5 does not close on timeout. It chains to state 6 or 7, which is why false is
			// returned here.
			if(clipY==5)
			{
                if(bonusIndex<=1)
				    showScreen(7, 0);
                else
                    showScreen(6, 0);

				return(false);
			}

			clipY=-1;
			return(true);
		}

		return(false);
	}

	// draw a framed box centred at x,y
	private static void drawBox(int x, int y, int width, int height)
	{
		// Sizes round up to 18 plus a multiple of 9, because corners and edges are 9-pixel tiles.
		// A width of 90 stays 90 and a width of 40 becomes 45.
		width=18+9*((width-9-9+9-1)/9); //	 add space for borders
		height=18+9*((height-9-9+9-1)/9);

		int left=x-(width>>1);
		int top=y-(height>>1);

		// draw centre space
		graphics.setColor(16645586);
		graphics.fillRect(left+4, top+4, width-8, height-8);

		// draw horizontal borders
		for(int i=left+9; i<left+width-9; i+=9)
		{
			drawFrame(286, i, top, Graphics.TOP|Graphics.LEFT, 0);
			drawFrame(287, i, top+height, Graphics.BOTTOM|Graphics.LEFT, 0);
		}

		// draw vertical borders
		for(int i=top+9; i<top+height-9; i+=9)
		{
			drawFrame(288, left, i, Graphics.TOP|Graphics.LEFT, 0);
			drawFrame(289, left+width, i, Graphics.TOP|Graphics.RIGHT, 0);
		}

		drawFrame(282, left, top, Graphics.TOP|Graphics.LEFT, 0);
		drawFrame(283, left+width, top, Graphics.TOP|Graphics.RIGHT, 0);
		drawFrame(284, left, top+height, Graphics.BOTTOM|Graphics.LEFT, 0);
		drawFrame(285, left+width, top+height, Graphics.BOTTOM|Graphics.RIGHT, 0);
	}

	// draw menu on screen (e.g. dialog, list)
	private static void drawMenu()
	{
		int selectingFrame=0; // x of the first menu item

		if(clipY<=0)
			return;

		if(clipY>=4)
		{
			// text box message
			drawBox(boardX+(boardWidth2>>1), boardY+(boardHeight2>>1), boardWidth2, boardHeight2);

			graphics.setColor(299230);
			textColor=16776846;
			drawTextLines(activeFont, ax, ay, barH);
			return;
		}

		drawBox(102, 102, 90, 36);

		if(clipY==1)
		{
			selectingFrame=62;
			int x=selectingFrame;
			for(int i=0; i<animCount-1; i++)
			{
				drawFrame(290+i, x+(16-getFrameWidth(290+i))/2, 102, Graphics.VCENTER|Graphics.LEFT, 0);
				x+=16;
			}

			drawFrame(298, x+(16-getFrameWidth(298))/2, 102, Graphics.VCENTER|Graphics.LEFT, 0);
		}
		else if(clipY==2)
		{
			selectingFrame=62;
			int x=selectingFrame;
			for(int i=0; i<animCount-1; i++)
			{
				drawFrame(294+i, x+(16-getFrameWidth(294+i))/2, 102, Graphics.VCENTER|Graphics.LEFT, 0);
				x+=16;
			}

			drawFrame(298, x+(16-getFrameWidth(298))/2, 102, Graphics.VCENTER|Graphics.LEFT, 0);
		}
		else if(clipY==3)
		{
			int x=selectingFrame=(((5-animCount)<<4)>>1)+62;
			for(int i=0; i<animCount-1; i++)
			{
				int base=(i==0)?26:303;
				if(i==0)
					drawFrame(base, x+(16-getFrameWidth(base))/2, 102, Graphics.VCENTER|Graphics.LEFT, 0);
				else
					drawFrame(base+i, x+(16-getFrameWidth(base+i))/2, 102, Graphics.VCENTER|Graphics.LEFT, 0);
				x+=16;
			}

			drawFrame(298, x+(16-getFrameWidth(298))/2, 102, Graphics.VCENTER|Graphics.LEFT, 0);
		}
		else
			return;

		graphics.setColor(0x80FF);
		int border=16;
		// The selection frame sits over cell clipW, each cell 16 wide and animDelay tall, with a
		// darker outline one pixel outside.
		int left=selectingFrame+clipW*border;
		int top=102-(animDelay>>1);
		graphics.drawRect(left, top, border-1, animDelay-1);
		graphics.setColor(0x80);
		graphics.drawRect(left-1, top-1, border+1, animDelay+1);
	}

	// move forward in tutorial
	private static void advanceTutorial()
	{
		if(!animPlaying) // tutorial in playing mode?
			return;

		animLoop++;
		hudX=gameTime;

		// Step 25 ends the tutorial: it plays the sound, sets settings[4] and settings[5], saves
		// them and starts the level. Later calls only set animating.
		if(animLoop>24)
		{
			// end of tutorial
			animPlaying=false;
			animPaused=true;

			if(animLoop==25)
				playSound(29, 1);

			if(animLoop==25)
			{
				settings[4]=0;
				settings[5]=1;
				saveOptions();

				resetLevel();
				runStateAction(1);
				return;
			}

			if(animLoop>25)
			{
		 		animating=true;
				return;
			}
		}
		else
		{
			// show new tutorial text
			showTutorialText();
			eventX=-1;
			eventCount=findSlot(getTutorialGroup(), 0);

			// These steps wait for the player's action (see isStepBlocked) instead of a key press.
			animDone=(animLoop==3)||(animLoop==11)||(animLoop==17)
			 ||(animLoop==6)||(animLoop==22)||(animLoop==23)||(animLoop==20);

			// These steps also advance automatically after 3 seconds.
			if((animLoop==7)||(animLoop==8)||(animLoop==14)||(animLoop==24))
				eventX=gameTime+3000;
		}
	}

	// shows tutorial text
	private static void showTutorialText()
	{
		// Tutorial texts start at label 87 for step 1.
		String text=labels[78+8+animLoop];
		getFontHeight(0);
		getFontHeight(0);

		// The box height leaves room for one line of font 1024 plus 3 pixels at the bottom.
		layoutTextBox(0, text, 0, 3, 176, 207-getFontHeight(1024)-3, 11, 13, 15, true);
		canAdvance=true;
	}

	// check if given tutorial step is blocked (waiting for user)
	private static boolean isStepBlocked()
	{
		// Returns true while the action the current step asks for has not happened yet.
		switch(animLoop)
		{
		case 3:
		case 11:
			if((colsB[0]!=-1)&&(slotC[0]==-1))
				return(true);
			break;

		case 6:
			if(activeEffects[0]!=3)
				return(true);
			break;

		case 17:
			if(bottomRow[0]==-1)
				return(true);

			if(moatStarts[0]==-1)
				return(true);

			if(gameTime<barMax[0])
				return(true);
			break;

		case 20:
			if(activeEffects[0]!=5)
				return(true);
			break;

		case 24:
			if(activeEffects[0]!=0)
				return(true);
			break;
		}

		return(false);
	}

	// returns the slot type the current tutorial step refers to
	private static int getTutorialGroup()
	{
		if(((animLoop>=1)&&(animLoop<=4))
		 ||((animLoop>=10)&&(animLoop<=14)))
				return(1);

		 if(((animLoop>=5)&&(animLoop<=8))
		  ||((animLoop>=19)&&(animLoop<=24)))
				return(0);

		 if(animLoop==9)
				return(5);

		 if((animLoop>=15)&&(animLoop<=18))
				return(2);

		return(emptySlot);
	}

	// whether given slot belongs to the tutorial's current group
	private static boolean matchesGroup(int slot)
	{
		if(slot==emptySlot)
			return(getTutorialGroup()==-1);

		int type=slotTypes[slot];
		int group;
		// A group of -1 lets every slot match.
		if((group=getTutorialGroup())==-1)
		{
			return(true);
		}

		return(type==group);
	}

	private static boolean isTutorialEnding()
	{
		return(animPlaying&&(animLoop>24));
	}

	// reset all game params for start of new level
	private static void resetLevel()
	{
		// clear all slots of type 0
		for(int i=0; i<18; i++)
			if(slotTypes[i]==0)
				clearSlot(i);

		for(int i=0; i<4; i++)
			clearEffect(i);

		// reset pairs
		for(int i=0; i<50; i++)
			clearPair(i);

		for(int i=0; i<3; i++)
			slotC[i]=slotD[i]=noPair;

		for(int i=0; i<3; i++)
		{
			moatStarts[i]=noPair;
			atkArr[i]=-1;
		}

		for(int i=0; i<2; i++)
		{
			barrackCharge[i]=-1;
			assignedTo[i]=noPair;
		}

		fxIndex=0;
		bonusVisible=false;
		bgX=noPair;
		animating2=false;

		actionPending=false;
		activeSlot=noPair;

		// Coins are zeroed only on level 1 and otherwise carry over. playerHp starts at the
		// carried amount.
		if(animStep3==1)
			coinCount=0;

		// reset counters
		playerHp=coinCount;
		coinSpent=0;
		bonus=0;
		coinLost=0;
		coinBonus=0;

		lastSlot=-1;
		bossWarned=false;

		cursorSpeed=0;
		// animSteps holds 4 shorts per level at 4*(level-1). Index 0 is the pending-screen time in
		// seconds and index 3 is the number of queued entries in a cycle.
		menuH=animSteps[4*(animStep3-1)+3];
		menuSel=0;
		// menuSel sums the cycle lengths of all earlier levels, so it points at this level's first
		// pair in the table starting at 192. For level 3 it is animSteps[3]+animSteps[7].
		for(int i=1; i<animStep3; i++)
			menuSel+=animSteps[4*(i-1)+3];

		// Each pair at 192 is (entry type, delay in seconds), so the first spawn is due that many
		// seconds from now.
		hudY=(menuCount=gameTime)+1000*animSteps[192+2*menuSel+1];

		if(findSlot(4, 0)!=emptySlot)
			startAnimation();

		setPendingScreen(animSteps[4*(animStep3-1)]*1000);

		if(!animPlaying)
			animating=true;

		cursorX2=gameTime+1000;
	}

	// returns score
	private static int getScore()
	{
		return(bonus+coinBonus-coinSpent-coinLost);
	}

	// activate the next queued entry in a free effect slot
	private static void spawnUnit()
	{
		int freeID=-1;
		final short unitType=animSteps[192+2*menuSel];

		for(int i=0; i<4; i++)
			if(activeEffects[i]==0)
			{
				freeID=i;
				break;
			}

		if(freeID!=-1)
		{
			clearEffect(freeID);
			activeCard[freeID]=unitType;
			bgDst[freeID]=gameTime;
			// cardData holds 8 shorts per card. The active period is field 0 times field 2
			// seconds, in milliseconds.
			bgCols[freeID]=gameTime+cardData[activeCard[freeID]<<3]*(1000*cardData[(activeCard[freeID]<<3)+2]);
		}

		activeEffects[freeID]=1;
		addSlot(0, freeID);

		menuH--;
		menuSel++;

		hudY=gameTime;
		// menuH counts down. Each time it reaches a multiple of the cycle length, menuSel rewinds
		// so this level's sequence repeats, with an extra 20 seconds before the next entry.
		if((menuH%animSteps[4*(animStep3-1)+3])==0)
		{
			// back to the begin of the cycle
			menuSel-=animSteps[4*(animStep3-1)+3];

			// add a pause after a full cycle
			hudY+=20000;
		}

		hudY+=1000*animSteps[192+2*menuSel+1];

		// Entry types 28-31 and 32-35 nudge every other running effect, except states 4 and 5, by
		// +1 or -1 depending on bit 2 or bit 4 of that effect's card flags.
		for(int i=0; i<4; i++)
			if((i!=freeID)&&(activeEffects[i]!=0)&&(activeEffects[i]!=4)&&(activeEffects[i]!=5))
			{
				if((unitType>=28)&&(unitType<=31))
					accrueEffect(i, ((cardData[(activeCard[i]<<3)+6]&2)!=0)?1:-1);
				else if((unitType>=32)&&(unitType<=35))
					accrueEffect(i, ((cardData[(activeCard[i]<<3)+6]&4)!=0)?1:-1);
			}

		playSound(7, 1);
	}

	//  ---------------------------------------------------------

	// returns cost to upgrade given pair
	private static int getUpgradeCost(int id)
	{
		// The base cost is 50, plus 25 when the pair's second half is filled, so 75.
		int cost=50;

		for(int i=1; i<2; i++)
		{
			if(leftPieces[(id<<1)+1]!=noPair)
				cost+=25;
		}

		return(cost);
	}

	//  ---------------------------------------------------------

	// add given unit to given slot
	private static int useCard(int group, int slot)
	{
		// level 0 adds a new slot, otherwise the slot one level lower gets upgraded
		int maxItems;
		switch(group)
		{
		case 1:
			maxItems=3;
			break;

		case 2:
			maxItems=3;
			break;

		case 3:
			maxItems=2;
			break;

		case 4:
			maxItems=1;
			break;

		case 6:
			maxItems=1;
			break;

		case 7:
			maxItems=1;
			break;

		case 8:
			maxItems=1;
			break;

		case 9:
			maxItems=2;
			break;

		default:
			return(emptySlot);
		}

		// find number of existing units in given group
		int id=0;
		for(int i=0; i<18; i++)
			if(slotTypes[i]==group)
				id++;

		// A slot of 0 adds a new unit, capped per group by maxItems. Any other value upgrades the
		// first unit of the group found at level slot-1, and nodeValue keeps the previous level.
		if(slot==0)
		{
			// add new slot
			int id2=emptySlot;
			if(id>=maxItems)
				return(id2);

			int id3=0;
			switch(group)
			{
			case 1:
				id3=setTileOwner(id, slot);
				break;

			case 2:
				id3=setMoatOwner(id, slot);
				break;

			case 3:
				id3=setTowerOwner(id, slot);
				break;

			case 4:
				id3=resetPending(slot);
				break;

			case 6:
				bonusVisible=false;
				id3=0;
				break;

			case 7:
				bgX=noPair;
				id3=0;
				break;

			case 9:
				id3=id;
				cardLevel[id]=slot;
				break;

			default:
				return(emptySlot);
			}

			id2=addSlot(group, id3);
			return(id2);
		}
		else
		{
 			// Group 8 has no units. An upgrade only records the story progress.
 			if(group==8)
 			{
 			 	storyProgress=slot;
 			 	return(emptySlot);
			}

			for(int i=0; i<18; i++)
				if(slotTypes[i]==group)
				{
					int id2=actionArgs[i];
					switch(group)
					{
					case 1:
						if(colsB[id2]==(slot-1))
						{
							nodeValue[i]=colsB[id2];
							colsB[id2]=slot;
							return(i);
						}
						break;

					case 2:
						if(bottomRow[id2]==(slot-1))
						{
							nodeValue[i]=bottomRow[id2];
							bottomRow[id2]=slot;
							return(i);
						}
						break;

					case 3:
						if(barrackLevel[id2]==(slot-1))
						{
							nodeValue[i]=barrackLevel[id2];
							barrackLevel[id2]=slot;
							return(i);
						}
						break;

					case 4:
						if(frameDelay==(slot-1))
						{
							nodeValue[i]=frameDelay;
							frameDelay=slot;
							return(i);
						}
						break;

					case 9:
						if(cardLevel[id2]==(slot-1))
						{
							cardLevel[id2]=slot;
							return(i);
						}
						break;
					}
				}
		}

		return(emptySlot);
	}

	//  ---------------------------------------------------------
	// whether given two pairs can be merged
	private static boolean canMerge(int allied, int playerAllied)
	{
		// both must be set, hold a single slot each, and the first one's second half must be free
		if((allied==noPair)||(playerAllied==noPair))
			return(false);

		if((countPairSlots(allied)!=1)||(countPairSlots(playerAllied)!=1))
			return(false);

		// Pairs occupy two halves at id*2 and id*2+1. Merging needs the target's first half filled
		// and its bonus half unused.
		if((colsA[(allied<<1)+0]==-1)||(bonusPieces[(allied<<1)+0]!=-1))
			return(false);

		return(true);
	}

	// merge given two pairs
	private static boolean mergeSlots(int allied, int playerAllied)
	{
		if(canMerge(allied, playerAllied))
		{
			int source=playerAllied;
			int target=allied;

			// The source's first half becomes the target's second half. The source pair is then
			// freed.
			leftPieces[(target<<1)+1]=leftPieces[(source<<1)+0];
			colsA[(target<<1)+1]=colsA[(source<<1)+0];
			bonusPieces[(target<<1)+1]=bonusPieces[(source<<1)+0];

			clearPair(source);

			return(true);
		}

		return(false);
	}

	// move cursor
	private static void moveCursor(int dx, int dy)
	{
		activeTab+=dx;
		// Both cursor axes wrap within 0..4. cursorX2 records the time of the last move.
		activeTab=wrapMod5(activeTab, 5);

		cursorRow+=dy;
		cursorRow=wrapMod5(cursorRow, 5);

		cursorX2=gameTime;
	}

	// start filling segment 'id' with a new pair, unless it is already busy
	private static void enterStage(int id, int goblinsLaid)
	{
		// A segment that is already filling ignores new pairs until its slot is freed.
		if(slotD[id]!=noPair)
			return;

		int fr=allocPair(goblinsLaid);
		slotD[id]=fr;
		slotMinX[id]=gameTime;
		// slotMaxX is the finish time, with a duration that depends on the segment's colsB level.
		slotMaxX[id]=gameTime+lookupShopValue(1, colsB[id], 0);
	}

	// whether segment is busy with another pair
	private static boolean isBusy(int id)
	{
		return(slotD[id]!=noPair);
	}

	// set active/new target for given segment
	private static void setTarget(int id, int val, int dir)
	{
		// Only the first target is kept. Later calls only change the direction and restart the
		// timing.
		if(moatStarts[id]==noPair)
			moatStarts[id]=val;

		atkArr[id]=dir;
		barMin[id]=gameTime;
		barMax[id]=gameTime+lookupShopValue(2, bottomRow[id], 0);

		playSound(11, 1);
	}

	// check if segment has target
	private static boolean hasTarget(int id)
	{
		return(atkArr[id]!=-1);
	}
}
