package cn.com.cyrotor.twof.system;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Animation;
import unnamed.AnimationData;
import unnamed.AnimationListener;
import unnamed.DataPack;
import unnamed.Scene;

/**
 * 启动画面，依次播放星级、选择音乐和老虎机动画。
 */
public final class XjoyCanvas extends Scene implements AnimationListener
{
	/** 游戏画面对象 */
	private unnamed.GameCanvas game;
	private Animation starLevel, music, slotMachine;

	/** 动画所用图片 */
	private Image[] images;

	/** 当前状态，0：星级，1：选择音乐，2：老虎机 */
	private int state;

	public XjoyCanvas()
	{
		game = unnamed.GameCanvas.getInstance();
		state = 0;
	}

	/**
	 * 返回需要加载的资源数量。
	 * @return 资源数量
	 */
	public final int getLoadStepCount()
	{
		// Everything loads in one step, so the id is used only in the error text.
		return 1;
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
			AnimationData data = AnimationData.load("/xjoy.ant");
			this.starLevel = data.findAnimation("星级");
			this.music = data.findAnimation("音乐");
			this.slotMachine = data.findAnimation("老虎机");

			// 注册事件监听
			this.starLevel.setListener(this);
			// The music animation gets no listener, so leaving state 1 depends only on onKeyDown.
			this.slotMachine.setListener(this);

			// 只播放一次
			this.starLevel.setRepeatCount(1);
			this.slotMachine.setRepeatCount(1);
			
			// 加载动画所用图片
			DataPack pack = new DataPack("/xjoy.bin");
			images = new Image[pack.size()];
			for (int i = 0; i < images.length; i++)
			{
				byte[] bytes = pack.getEntry(i);
				images[i] = Image.createImage(bytes, 0, bytes.length);
			}

			// Only the star animation starts here; the slot machine starts once a music choice is
			// made.
			this.starLevel.restart();
			return true;
		}
		catch (Throwable e)
		{
			this.game.reportError(e, "Xjoy.loadResource(" + id + ")");
			System.gc();
			return false;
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
		g.setColor(0);
		g.fillRect(0, 0, this.game.width, this.game.height);
	}

	/**
	 * 动画演示控制。
	 */
	public final void onTick()
	{
		// State 1 advances no frame, so the music screen holds still until a key press.
		switch (this.state)
		{
			case 0: // 星级
				this.starLevel.nextFrame();
				break;
			case 1: // 选择音乐
				break;
			case 2: // 老虎机
				this.slotMachine.nextFrame();
				break;
		}

		((Canvas) this.game).repaint();
		((Canvas) this.game).serviceRepaints();
	}

	/**
	 * 选择音乐时的按键处理，选择后播放老虎机动画。
	 */
	public final void onKeyDown(int key)
	{
		if (key == 0)
		{
			return;
		}

		switch (this.state)
		{
			case 1: // 选择音乐
				switch (key)
				{
					// Both keys move to state 2 and start the slot machine; only this one plays
					// the MIDI, with a loop count of 1.
					case 131072: // 播放音乐
						MusicPlayer.play("/xjoy.mid");
						MusicPlayer.setLoopCount(1);
						MusicPlayer.setMuted(false);
						this.state = 2;
						this.slotMachine.restart();
						return;
					case 262144: // 静音
						MusicPlayer.setMuted(true);
						this.state = 2;
						this.slotMachine.restart();
						break;
				}
				break;
		}
	}

	/**
	 * 绘制动画。
	 */
	public final void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, this.game.width, this.game.height);
		switch (this.state)
		{
			case 0: // 星级
				this.starLevel.draw(g, images, 0, 0, 0, 0, this.game.width, this.game.height, null);
				break;
			case 1: // 选择音乐
				this.music.draw(g, images, 0, 0, 0, 0, this.game.width, this.game.height, null);
				break;
			case 2: // 老虎机
				this.slotMachine.draw(g, images, 0, 0, 0, 0, this.game.width, this.game.height, null);
				break;
		}
	}

	public final void onFrameChanged(Animation animation)
	{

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
	 * 动画播放结束
	 */
	public final void onAnimationEnd()
	{
		// State 0 ending opens the music prompt, and state 2 ending leaves the scene. State 1
		// never reaches here because the music animation has no listener.
		switch (this.state)
		{
			case 0: // 星级
				this.state = 1;
				break;
			case 2: // 老虎机
				this.game.setScene(new SceneCanvas(null, true));
				break;
		}
	}
}
