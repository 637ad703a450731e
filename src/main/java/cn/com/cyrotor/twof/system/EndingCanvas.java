package cn.com.cyrotor.twof.system;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Animation;
import unnamed.AnimationData;
import unnamed.DataPack;
import unnamed.GameCanvas;
import unnamed.HitMap;
import unnamed.Scene;
import unnamed.StringUtil;

/**
 * 结束语。
 */
public final class EndingCanvas extends Scene
{
	/** 游戏画面对象 */
	private GameCanvas game;

	/** 游戏屏幕尺寸 */
	private int width, height;

	/** 对齐游戏屏幕中点 */
	private int offsetX, offsetY;

	/** 字符图片 */
	private Image[] wordImages;

	/** 字符效果 */
	private HitMap[][] wordSprites;

	/** 结束语效果 */
	private Animation scrollSprite;

	/** 当前正在显示的文字下标，当前正在滚动的文字宽度 */
	private int wordIndex, charProgress;

    /** 画中画、透明效果借助缓冲图形来实现 */
	private Graphics bufferGraphics;
    private Image buffer;

    /** 透明效果计算用 */
	private int[] pixels;

    /** 画中画位置、尺寸 */
	private int clipX, clipY, clipWidth, clipHeight;

    /** 渐变幅度，当前文字组下标 */
	private int fadeAlpha, group;

    /** 渐变开始标志 */
	private boolean scrolling;

    /** 进度条 */
	private ScrollRoller background;

	/**
	 * 构造方法。
	 */
	public EndingCanvas()
	{
		try
		{
			this.game = GameCanvas.getInstance();
			this.background = Share.getProgressBar();
			this.wordImages = new Image[DataPack.readCount("/bin/end_words.bin")];
            this.width = this.game.width;
			this.height = this.game.height;
			this.offsetX = this.game.centerX;
			this.offsetY = this.game.centerY;
			this.fadeAlpha = 0x00;
			this.group = 0x00;
			this.scrolling = false;
		}
		catch (Throwable e)
		{
			this.game.reportError(e, "EndCanvas()");
		}
	}

	/**
	 * 返回需要加载的资源数量：动画数据和全部图片。
	 */
	public final int getLoadStepCount()
	{
		// Step 0 builds the buffer and animation data, then there is one step per word image.
		return this.wordImages.length + 1;
	}

	/**
	 * 加载场景所需要的资源。
	 * @param id 资源ID
	 * @return 加载成功返回true
	 */
	public final boolean loadStep(int id)
	{
		try
		{
			if (id == 0)
			{
				this.buffer = Image.createImage(this.width, this.height);
				this.pixels = new int[this.width * this.height];
				this.bufferGraphics = this.buffer.getGraphics();
				AnimationData data = AnimationData.load("/ant/end_words.ant");
				// Image sets 0 to 5 form the first group and 6 to 15 the second, so the file must
				// hold at least 16.
				this.wordSprites = new HitMap[][] { {
					data.imageSets[0], data.imageSets[1], data.imageSets[2],
					data.imageSets[3], data.imageSets[4], data.imageSets[5] }, {
					data.imageSets[6], data.imageSets[7], data.imageSets[8],
					data.imageSets[9], data.imageSets[10], data.imageSets[11],
					data.imageSets[12], data.imageSets[13], data.imageSets[14],
					data.imageSets[15] }
				};
				this.scrollSprite = data.findAnimation("0");
				return true;
			}

			int index = id - 1;
			byte[] bytes = DataPack.loadEntry("/bin/end_words.bin", index);
			this.wordImages[index] = Image.createImage(bytes, 0, bytes.length);
			return true;
		}
		catch (Throwable e)
		{
			this.game.reportError(e, "EndCanvas.loadResource(" + id + ")");
			System.gc();
			return false;
		}
	}

	/**
	 * 动画演示控制。
	 */
	public final void onTick()
	{
		// Each frame does one of three things: fade in the scroll sprite, type the current word,
		// or move to the next word.
		if (this.scrolling)
		{
            if (this.fadeAlpha < 0xFF)
            {
            	this.fadeAlpha = Math.min(this.fadeAlpha + 15, 0xFF);
            }
			else
			{
            	// At full fade, typing of the next group begins and the scroll sprite is no longer
            	// drawn.
            	this.scrolling = false;
			}
        }
        else if (this.charProgress < this.wordSprites[this.group][this.wordIndex].width)
        {
        	// Reveals 8 pixels per frame, capped at the word width.
        	this.charProgress = Math.min(this.charProgress + 8, this.wordSprites[this.group][this.wordIndex].width);
        }
        else
        {
        	this.charProgress = 0;
        	this.wordIndex++;
            // At the end of a group, group 0 switches to the fade and group 1 leaves the scene.
            if (this.wordIndex == this.wordSprites[this.group].length)
            {
                String[] info = StringUtil.split(this.scrollSprite.label, ",");
                this.clipX = this.offsetX + Integer.parseInt(info[0]);
                this.clipY = this.offsetY + Integer.parseInt(info[1]);
                this.clipWidth = Integer.parseInt(info[2]);
                this.clipHeight = Integer.parseInt(info[3]);
                if (this.group != 0)
                {
                	this.game.setScene(new SceneCanvas(3));
                }
                else
                {
                	this.scrolling = true;
                }
                // The group advances in both cases, so after the fade, typing resumes at word 0 of
                // group 1.
                this.group++;
                this.wordIndex = 0;
            }
        }

		((Canvas)this.game).repaint();
		((Canvas)this.game).serviceRepaints();
	}

	/**
	 * 绘制动画与文字。
	 */
	public final void paint(Graphics g)
	{
		// 恢复缓冲图形的裁剪区域，并且填充为黑色
		this.bufferGraphics.setClip(0, 0, this.width, this.height);
		this.bufferGraphics.setColor(0x00);
		this.bufferGraphics.fillRect(0, 0, this.width, this.height);
		// While scrolling, only the scroll sprite is drawn, scaled by fadeAlpha inside the clip
		// rectangle.
		if (this.scrolling)
		{
			this.scrollSprite.draw(bufferGraphics, wordImages, offsetX, offsetY, clipX, clipY, clipWidth, clipHeight, null);

			// 透明效果
			buffer.getRGB(this.pixels, 0, this.width, 0, 0, this.width, this.height);
			int rgb, rowSkip;
			rowSkip = this.width - this.clipWidth;
			// Same row-skip walk as the credits fade, limited to the clip rectangle.
			for (int y = 0, i = this.clipY * this.width + this.clipX; y < this.clipHeight; y++, i += rowSkip)
			{
				for (int x = 0; x < this.clipWidth; x++, i++)
				{
					rgb = this.pixels[i];
					if ((rgb & 0x00FFFFFF) != 0x00)
					{
						this.pixels[i] = StringUtil.blend(0x00, rgb, this.fadeAlpha);
					}
				}
			}
			g.drawRGB(this.pixels, 0, this.width, 0, 0, this.width, this.height, false);
		}
		else
		{
			HitMap word;
			for (int i = 0; i <= this.wordIndex; i++)
			{
				word = this.wordSprites[this.group][i];
				if (i == this.wordIndex)
				{
					word.paint(bufferGraphics, this.wordImages, this.offsetX, this.offsetY, this.offsetX + word.originX, 0, this.charProgress, this.height, null, null);
				}
				else
				{
					word.paint(bufferGraphics, this.wordImages, this.offsetX, this.offsetY, 0, 0, this.width, this.height, null, null);
				}
			}
			g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * 绘制loading画面。
	 * @param g 图形
	 * @param loaded 已加载的资源总数
	 * @param total 加载资源总数
	 */
	public final void paintLoading(Graphics g, int loaded, int total)
	{
		this.background.paintProgress(g, loaded, total, this.width, this.height);
	}

	/**
	 * 场景显示
	 */
	public final void onShow()
	{
		this.game.startLoop();
	}

	/**
	 * 场景离开
	 */
	public final void onHide()
	{
		this.game.stopLoop();
	}

	/**
	 * 恢复场景
	 */
	public final void onResume()
	{
		MusicPlayer.resume();
	}
}
