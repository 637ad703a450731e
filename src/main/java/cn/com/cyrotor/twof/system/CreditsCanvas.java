package cn.com.cyrotor.twof.system;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Animation;
import unnamed.AnimationData;
import unnamed.AnimationListener;
import unnamed.CountdownTimer;
import unnamed.DataPack;
import unnamed.GameCanvas;
import unnamed.HitMap;
import unnamed.Scene;
import unnamed.StringUtil;

/**
 * 字幕画面，播放文字、场景和开发者动画。
 */
public final class CreditsCanvas extends Scene implements AnimationListener
{
	/** 游戏画面对象 */
	private GameCanvas game;

	/** 游戏屏幕尺寸 */
	private int width, height;

	/** 对齐游戏屏幕中点 */
	private int offsetX, offsetY;

	/** 图片 */
	private Image[] frames;

	/** 文字 */
	private HitMap[] words;

	/** 当前正在显示的文字下标，当前正在滚动的文字宽度 */
	private int wordIndex, charProgress;

	/** 文字效果 */
	private Animation wordsSprite;

	/** 开发者动画、场景动画 */
	private Animation[] developerSprites, sceneSprites;

	/** 当前场景动画下标、开发者动画下标 */
	private int sceneIndex, developerIndex;

	/** 当前所处的阶段 */
	private int phase;

	/** 画中画位置、尺寸 */
	private int clipX, clipY, clipWidth, clipHeight;

	/** 渐变幅度 */
	private int fadeAlpha;

	/** 画中画、透明效果借助缓冲图形来实现 */
	private Graphics bufferGraphics;
	private Image buffer;

	/** 透明效果计算用 */
	private int[] pixels;

	/** 计时器 */
	private CountdownTimer timer;

	/** 进度条 */
	private ScrollRoller background;

	/** 当前的字幕动画 */
	private Animation currentSprite;

	/**
	 * 构造方法，初始化游戏屏幕尺寸、图片数组和计时器。
	 */
	public CreditsCanvas()
	{
		try
		{
			// 获得游戏画面对象
			this.game = GameCanvas.getInstance();

			// 准备进度条
			this.background = Share.getProgressBar();

			// 按资源数量创建图片数组
			this.frames = new Image[DataPack.readCount("/bin/cg.bin")];

			// 准备分镜Timer
			this.timer = new CountdownTimer(2000L);

			// 游戏屏幕尺寸
			this.width = this.game.width;
			this.height = this.game.height;

			// 精确对齐屏幕中点
			this.offsetX = this.game.centerX;
			this.offsetY = this.game.centerY;

			// 初始化透明度
			this.fadeAlpha = 0x00;
		}
		catch (Throwable e)
		{
			this.game.reportError(e, "CGCanvas()");
		}
	}

    /**
	 * 返回需要加载的资源数量：动画数据、全部图片和音乐。
	 */
	public final int getLoadStepCount()
	{
		// Step 0 builds the buffer and animation data, steps 1 to frames.length load one image
		// each, and the last step prepares music. For example, 10 images give 12 steps, ids 0 to
		// 11.
		return this.frames.length + 2;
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
				AnimationData data = AnimationData.load("/ant/words.ant");
				this.words = data.imageSets;
				this.wordsSprite = data.findAnimation("words");
				data = AnimationData.load("/ant/developers.ant");
				this.developerSprites = data.animations;
				this.sceneSprites = new Animation[4];
				for (int i = 0; i < this.sceneSprites.length; i++)
				{
					data = AnimationData.load("/ant/scene_" + i + ".ant");
					this.sceneSprites[i] = data.findAnimation("scene" + i);
					// Callbacks from each scene animation go to onFrameChanged, which swaps in a
					// developer animation.
					this.sceneSprites[i].setListener(this);
				}
				return true;
			}

			// Id 1 maps to image entry 0. Only id frames.length + 1 reaches the music branch.
			if (id < this.frames.length + 1)
			{
				int index = id - 1;
				byte[] bytes = DataPack.loadEntry("/bin/cg.bin", index);
				this.frames[index] = Image.createImage(bytes, 0, bytes.length);
			}
			else
			{
				// The track is left prepared but paused; onLoaded resumes it once loading is done.
				MusicPlayer.resume();
				MusicPlayer.play("/mid/cg.mid");
				MusicPlayer.setLoopCount(1);
				MusicPlayer.pause();
			}
			return true;
		}
		catch (Throwable e)
		{
			this.game.reportError(e, "CGCanvas.loadResource(" + id + ")");
			System.gc();
			return false;
		}
	}

	/**
	 * 按键可以跳过。
	 */
	public final void onKeyDown(int key)
	{
		if (key == 0)
		{
			return;
		}

		// Only this key skips the credits; other nonzero keys are ignored.
		if (key == 262144)
		{
			this.game.setScene(new SceneCanvas(3));
		}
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
		
		HitMap word;
		switch (this.phase)
		{
			case 0: // 打字机效果
				for (int i = 0; i <= this.wordIndex; i++)
				{
					word = this.words[i];

					// 打字机效果
					if (i == this.wordIndex)
					{
						// The word being typed is clipped to charProgress pixels from its own left
						// edge, so it grows left to right.
						word.paint(bufferGraphics, frames, offsetX, offsetY, offsetX + word.originX, 0, this.charProgress, this.height, null, null);
					}
					// 效果结束的文字
					else
					{
						word.paint(bufferGraphics, frames, offsetX, offsetY, 0, 0, this.width, this.height, null, null);
					}
				}
				break;
			case 1: // 文字动画
			case 2: // 场景动画
			case 3: // 开发者动画
				this.currentSprite.draw(bufferGraphics, frames, offsetX, offsetY, clipX, clipY, clipWidth, clipHeight, null);
				break;
		}

		// 没有渐变时直接绘制缓冲图形
		if (this.fadeAlpha == 0x00)
		{
			g.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
			return;
		}

		// 透明效果
		buffer.getRGB(this.pixels, 0, this.width, 0, 0, this.width, this.height);
		int rgb, rowSkip;
		rowSkip = this.width - this.clipWidth;
		// Only pixels inside the clip rectangle are blended. i starts at its top-left and skips
		// width - clipWidth after each row. For example, width 240 with a 100-wide clip at (20,30)
		// starts i at 30*240+20 = 7220 and jumps 140 per row.
		for (int y = 0, i = this.clipY * this.width + this.clipX; y < this.clipHeight; y++, i += rowSkip)
		{
			for (int x = 0; x < this.clipWidth; x++, i++)
			{
				rgb = this.pixels[i];
				// Pixels whose RGB is black are left as they are; the alpha byte is ignored in
				// this test.
				if ((rgb & 0x00FFFFFF) != 0x00)
				{
					this.pixels[i] = StringUtil.blend(0x00, rgb, this.fadeAlpha);
				}
			}
		}
		g.drawRGB(this.pixels, 0, this.width, 0, 0, this.width, this.height, false);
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
	 * 动画演示控制。
	 */
	public final void onTick()
	{
		switch (this.phase)
		{
			case 0: // 打字机效果
				if (this.charProgress < this.words[this.wordIndex].width)
				{
					// Reveals 8 pixels per frame, capped at the word width. A 30-pixel word shows
					// 8, 16, 24, 30, and the next frame moves to the following word.
					this.charProgress = Math.min(this.charProgress + 8, this.words[this.wordIndex].width);
				}
				else
				{
					this.charProgress = 0;
					this.wordIndex++;

					// 动画开始播放
					if (this.wordIndex > 2)
					{
						this.currentSprite = this.wordsSprite;
						String[] info = StringUtil.split(this.currentSprite.label, ",");
						this.clipX = this.offsetX + Integer.parseInt(info[0]);
						this.clipY = this.offsetY + Integer.parseInt(info[1]);
						this.clipWidth = Integer.parseInt(info[2]);
						this.clipHeight = Integer.parseInt(info[3]);
						this.phase = 1;
						this.timer.pause();
					}
				}
				break;
			case 1: // 动画开始显示
				if (this.timer.getRemaining() == 0)
				{
					if (this.fadeAlpha < 0xFF)
					{
						// Steps of 15 take fadeAlpha from 0 to 255 in 17 frames.
						this.fadeAlpha = Math.min(this.fadeAlpha + 15, 0xFF);
					}
					else
					{
						// This sets the wait used by every later developer phase before the first
						// scene starts.
						this.timer.setDuration(3000L);
						this.nextScene();
					}
				}
				break;
			case 2: // 播放场景动画
				this.currentSprite.nextFrame();
				if (this.fadeAlpha > 0x00)
				{
					this.fadeAlpha = Math.max(this.fadeAlpha - 15, 0x00);
				}
				break;
			case 3: // 播放开发者动画
				this.currentSprite.nextFrame();
				if (this.timer.getRemaining() == 0)
				{
					if (this.fadeAlpha < 0xFF)
					{
						this.fadeAlpha = Math.min(this.fadeAlpha + 15, 0xFF);
					}
					else
					{
						// sceneIndex equals the length only after all four scene animations have
						// been taken.
						if (this.sceneIndex == this.sceneSprites.length)
						{
							this.game.setScene(new SceneCanvas(2));
							return;
						}

						this.nextScene();
					}
				}
				break;
		}

		((Canvas)this.game).repaint();
		((Canvas)this.game).serviceRepaints();
	}

	private void nextScene()
	{
		// The index is post-incremented, so callers must check it against sceneSprites.length
		// first.
		this.currentSprite = this.sceneSprites[this.sceneIndex++];
		String[] info = StringUtil.split(this.currentSprite.label, ",");
		this.clipX = this.offsetX + Integer.parseInt(info[0]);
		this.clipY = this.offsetY + Integer.parseInt(info[1]);
		this.clipWidth = Integer.parseInt(info[2]);
		this.clipHeight = Integer.parseInt(info[3]);
		this.phase = 2;
		this.currentSprite.restart();
	}

	/**
	 * 场景动画回调，切换到下一个开发者动画。
	 */
	public final void onFrameChanged(Animation animation)
	{
        // Each call takes the next developer animation, so there must be one for every scene
        // callback.
        this.currentSprite = this.developerSprites[developerIndex++];
		String[] info = StringUtil.split(this.currentSprite.label, ",");
		this.clipX = this.offsetX + Integer.parseInt(info[0]);
		this.clipY = this.offsetY + Integer.parseInt(info[1]);
		this.clipWidth = Integer.parseInt(info[2]);
		this.clipHeight = Integer.parseInt(info[3]);
		this.phase = 3;
		this.currentSprite.restart();
		this.timer.start();
		this.timer.pause();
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
	 * 场景暂停
	 */
	public final void onPause()
	{
		MusicPlayer.pause();
	}

	/**
	 * 恢复场景
	 */
	public final void onResume()
	{
		MusicPlayer.resume();
	}

	/**
	 * 加载完毕，开始播放音乐。
	 */
	public final void onLoaded()
	{
		MusicPlayer.resume();
	}

	public final void onAnimationEnd()
	{
	}
}
