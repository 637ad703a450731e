/*
 * A battle unit whose actions are played as animations, with frames that carry command strings
 * acting on other units. startAttack or startSkill picks an animation and state, and update runs
 * each frame's command through execute once. update also advances shake, rise and effect counters
 * and expires status effects. onFrameChanged, reached through the listener set on this unit's
 * animations and effects, returns it to standing or moves it on to death. The battle canvas is
 * shared for its flags, number renderer, images and magic lookup.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import cn.com.cyrotor.twof.system.Share;

/**
 * Battle participant driven from three places: update per tick, onFrameChanged from animation
 * callbacks, and execute for commands stored in frame names. state values used: 0 stand, 1
 * attack1, 2 skill, 3 miss, 9 dead, 10 hit, 11 healed, 12 buffed, 13 set by applyItem.
 */
public class Combatant extends MapObject implements AnimationListener, ScriptHandler, ImageDrawer {
    protected int state;
    /**
     * The four status flags share poisonTimer; killHit sets one and clears the rest, and update
     * clears one per tick in this order once the timer runs out.
     */
    protected boolean poisoned;
    protected boolean paralyzed;
    protected boolean defenseDown;
    protected boolean attackDown;
    protected int hp;
    protected int qi;
    protected int soul;
    protected int attack;
    protected int defense;
    protected int critRate;
    protected int dodgeRate;
    protected int skillChance;
    private FightCanvas battle;
    protected String animName;
    protected int counter;
    protected int level;
    protected int agility;
    /**
     * One timer for every status effect, not only poison; its duration is copied from poisonValue.
     */
    private CountdownTimer poisonTimer;
    protected CountdownTimer attackTimer;
    protected CountdownTimer defenseTimer;
    /**
     * Delays the damage number in state 10 until it runs out; the attckNumTime command sets it on
     * each target.
     */
    private CountdownTimer cooldownTimer;
    /**
     * Status duration copied from skill.duration when killHit applies a status.
     */
    private int poisonValue;
    /**
     * Pixels the dodge text has risen, growing 2 per update in state 3.
     */
    private int dodgeRise;
    /**
     * Rise of the heal number, reset to 0 when a heal or item lands and grown 2 per update.
     */
    private int jumpHeight;
    private int poisonDamage;
    private SkillInfo skill;
    private boolean healedSelf;
    protected boolean invisible;
    protected boolean dead;
    private AnimationData library;
    private Animation effect;
    protected Animation aura;
    protected int maxHp;
    private int damage;
    private int healAmount;
    /**
     * Amount a debuff took from this unit's attack, given back when it ends; the attack buff also
     * writes here, on the caster rather than the target.
     */
    private int lastAttackBonus;
    private int lastDefenseBonus;
    /**
     * Home position: standing snaps back to it, and floating numbers, the aura and effects are
     * drawn from it.
     */
    protected int posX;
    protected int posY;
    protected boolean facingLeft;
    /**
     * The single unit that beattack and setMagic act on; loops over targets overwrite it, leaving
     * it at the last element.
     */
    private Combatant target;
    private boolean criticalHit;
    protected int strikeOffsetX;
    protected int strikeOffsetY;
    protected int effectX;
    protected int effectY;
    /**
     * Units a skill acts on; duplicates are kept, and the list is emptied on every update in state
     * 0.
     */
    private Vector targets;
    private ExpressionParser calculator;
    /**
     * Set when chosen as a target, cleared when this unit's hit, dodge or item animation finishes,
     * or when the caster's skill ends.
     */
    protected boolean marked;
    private int floatOffset;
    /**
     * Starts at 0, so the first check of the first poisoning ticks at once.
     */
    private long lastPoisonTick;
    /**
     * Hit shake: shakeX starts at 5 or -5 and moves 2 per update, and shakeY follows it as an arc.
     */
    private int shakeX;
    private int shakeY;

    public Combatant(AnimationData library, FightCanvas battle) {
        super(library.findAnimation("stand"), 0, 0);
        this.battle = battle;
        this.library = library;
        // poisonValue is still 0 here, so all three status timers begin with zero duration and
        // nothing remaining.
        this.attackTimer = new CountdownTimer((long) this.poisonValue);
        this.defenseTimer = new CountdownTimer((long) this.poisonValue);
        this.poisonTimer = new CountdownTimer((long) this.poisonValue);
        this.cooldownTimer = new CountdownTimer(10L);
        // Pausing at once starts the 10 ms countdown, since a paused CountdownTimer counts down.
        this.cooldownTimer.pause();
        this.invisible = false;
        this.dead = false;
        // Replaces the sprite given to the superclass with the result of copy() on the stand
        // animation.
        this.playAnimation("stand");
        this.calculator = new ExpressionParser();
        this.targets = new Vector();
    }

    /**
     * Marks the target; unlike addTarget it does not accept null.
     */
    public final void setTarget(Combatant target) {
        this.target = target;
        this.target.marked = true;
    }

    /**
     * Null is ignored; the same unit can be added twice, and each loop over targets then handles
     * it twice.
     */
    public final void addTarget(Combatant combatant) {
        if (combatant != null) {
            combatant.marked = true;
            this.targets.addElement(combatant);
        }

    }

    public int getHp() {
        return this.hp;
    }

    public void setHp(int hp) {
        this.hp = hp;
    }

    public int getQi() {
        return this.qi;
    }

    public void setQi(int qi) {
        this.qi = qi;
    }

    public int getSoul() {
        return this.soul;
    }

    public void setSoul(int soul) {
        this.soul = soul;
    }

    public final boolean isDead() {
        return this.dead;
    }

    /**
     * Plays the result of copy() instead of the library's own instance; a name missing from the
     * library makes findAnimation return null and the copy call throw.
     */
    public final void playAnimation(String name) {
        this.setSprite(this.library.findAnimation(name).copy());
    }

    /**
     * Draws the sprite, then the overlay for the current state, then any effect; nothing is drawn
     * while invisible.
     */
    public final void paint(Graphics graphics, int x, int y, int clipX, int clipY, int clipWidth, int clipHeight) {
        if (!this.invisible) {
            super.paint(graphics, x, y, clipX, clipY, clipWidth, clipHeight);
            switch (this.state) {
                case 0:
                    // Status timers are running, and therefore frozen, while actionInProgress is
                    // set. They are paused, and so count down, otherwise.
                    if (this.battle.actionInProgress) {
                        this.attackTimer.resume();
                        this.defenseTimer.resume();
                        this.poisonTimer.resume();
                    } else {
                        this.attackTimer.pause();
                        this.defenseTimer.pause();
                        this.poisonTimer.pause();
                        if (this.poisoned) {
                            // poison ticks every five seconds
                            if (System.currentTimeMillis() - this.lastPoisonTick > 5000L) {
                                // A tick takes a twentieth of current hp, or 5 when that rounds to
                                // 0: hp 250 loses 12, and hp 19 loses 5.
                                this.poisonDamage = this.getHp() / 20;
                                if (this.poisonDamage <= 0) {
                                    this.poisonDamage = 5;
                                }
                                this.setHp(this.getHp() - this.poisonDamage);
                                // Resetting floatOffset shows the number for ten paints, rising 2
                                // pixels each time, from 0 to 18.
                                this.floatOffset = 0;
                                this.lastPoisonTick = System.currentTimeMillis();
                            }
                            if (this.floatOffset < 20) {
                                // Places the number above the height of the stand animation's
                                // current frame.
                                int standHeight = this.library.findAnimation("stand").getFrame().getBitmap().height;
                                this.battle.uiRenderer.drawDigitsRight(graphics, this.posX, this.posY - standHeight - this.floatOffset, this.poisonDamage, this.battle.uiRenderer.redDigits);
                                this.floatOffset += 2;
                            }
                        }
                    }
                    // The status aura is drawn only while standing.
                    if (this.aura != null) {
                        this.aura.draw(graphics, this.battle.fighterImages, this.posX, this.posY, clipX, clipY, clipWidth, clipHeight, null);
                    }
                    break;
                case 2:
                    if (this.healedSelf) {
                        this.battle.uiRenderer.drawDigitsRight(graphics, this.posX, this.posY - 50 - this.jumpHeight, this.healAmount, this.battle.uiRenderer.plainDigits);
                    }
                    break;
                case 3:
                    // Drawn from getX/getY and lifted by dodgeRise, which grows 2 per update.
                    this.battle.uiRenderer.drawDodge(graphics, this.getX() - 10, this.getY() - this.getSprite().frames[0].getBitmap().height - 15 - this.dodgeRise);
                    break;
                case 10:
                    // The damage number stays hidden until this unit's cooldownTimer, set by
                    // attckNumTime, has run out.
                    if (this.cooldownTimer.getRemaining() <= 0L) {
                        // criticalHit marks a doubled hit; critical digits are hidden while the
                        // screen flashes.
                        if (this.criticalHit) {
                            if (!this.battle.flashing) {
                                // The horizontal shake is doubled, and shakeY lifts the number
                                // along the arc computed in update.
                                this.battle.uiRenderer.drawDigitsLeft(graphics, this.posX + (this.shakeX << 1), this.posY - 50 - this.shakeY, this.damage, this.battle.uiRenderer.zeroPrefixDigits);
                            }
                            break;
                        }
                        this.battle.uiRenderer.drawDigitsRight(graphics, this.posX + (this.shakeX << 1), this.posY - 50 - this.shakeY, this.damage, this.battle.uiRenderer.redDigits);
                    }
                    break;
                case 11:
                case 13:
                    if (this.healAmount != 0) {
                        this.battle.uiRenderer.drawDigitsRight(graphics, this.posX, this.posY - 50 - this.jumpHeight, this.healAmount, this.battle.uiRenderer.plainDigits);
                    }
                    break;
                default:
                    break;
            }
            // The one effect tag checked here is drawn offset by effectX and effectY; any other
            // effect is drawn at posX and posY.
            if (this.effect != null && !this.effect.isRunning()) {
                if (this.effect.tag.equals("\u55b7\u8840")) {
                    this.effect.draw(graphics, this.battle.fighterImages, this.posX + this.effectX, this.posY + this.effectY, clipX, clipY, clipWidth, clipHeight, null);
                    return;
                }
                this.effect.draw(graphics, this.battle.fighterImages, this.posX, this.posY, clipX, clipY, clipWidth, clipHeight, null);
            }
        }
    }

    public final void setSkill(SkillInfo skill) {
        this.skill = skill;
    }

    /**
     * For each target, the calculator is given "hp=" with the target's maxHp, then
     * skill.description is evaluated to get the heal. hp is capped at maxHp: maxHp 400, hp 330 and
     * a heal of 80 give 400. Targets other than the caster enter state 11, while the caster keeps
     * its state.
     */
    private void healAllies() {
        for (int i = 0; i < this.targets.size(); ++i) {
            this.target = (Combatant) this.targets.elementAt(i);
            if (this.target != null && this.skill != null) {
                this.target.healAmount = 0;
                this.calculator.evaluate(new StringBuffer("hp=").append(this.target.maxHp).toString());
                this.target.healAmount = (int) this.calculator.evaluate(this.skill.description);
                if (this.target.getHp() + this.target.healAmount < this.target.maxHp) {
                    this.target.setHp(this.target.getHp() + this.target.healAmount);
                } else {
                    this.target.setHp(this.target.maxHp);
                }
                // The caster's own heal number is shown through healedSelf in state 2 instead of a
                // state change.
                if (this != this.target) {
                    // Restarting stand with this unit as listener lets onFrameChanged end state 11
                    // and clear actionInProgress.
                    this.target.setState(11);
                    this.target.restartAnimation("stand");
                    this.target.jumpHeight = 0;
                } else {
                    this.healedSelf = true;
                    this.jumpHeight = 0;
                }
            }
        }
    }

    public final void setAttack(int attackValue) {
        this.attack = attackValue;
    }

    public final void setDefense(int defenseValue) {
        this.defense = defenseValue;
    }

    /**
     * Skips null entries and acts only when a skill is set; the bonus comes from skill.description
     * after the calculator is given "atk=" with the target's current attack.
     */
    private void boostAttackAllies() {
        for (int i = 0; i < this.targets.size(); ++i) {
            this.target = (Combatant) this.targets.elementAt(i);
            this.lastAttackBonus = 0;
            if (this.target != null && this.skill != null) {
                this.calculator.evaluate(new StringBuffer("atk=").append(this.target.attack).toString());
                // The bonus applies only once the target's timer has expired, so buffs do not
                // stack. It is added to the target's own attack.
                if (this.target.attackTimer.getRemaining() <= 0L) {
                    this.lastAttackBonus = (int) this.calculator.evaluate(this.skill.description);
                    this.target.attack += this.lastAttackBonus;
                }
                if (this != this.target) {
                    this.target.setState(12);
                    this.target.restartAnimation("stand");
                }
                // The timer is restarted for skill.duration even when no bonus was added, so
                // recasting extends the buff; start followed by pause begins the countdown now.
                this.target.attackTimer.setDuration(this.skill.duration);
                this.target.attackTimer.start();
                this.target.attackTimer.pause();
            }
        }
    }

    /**
     * Mirrors boostAttackAllies with "def=" and defenseTimer; lastDefenseBonus is written on the
     * caster and reset to 0 for each target.
     */
    private void boostDefenseAllies() {
        for (int i = 0; i < this.targets.size(); ++i) {
            this.target = (Combatant) this.targets.elementAt(i);
            this.lastDefenseBonus = 0;
            if (this.target != null && this.skill != null) {
                this.calculator.evaluate(new StringBuffer("def=").append(this.target.defense).toString());
                // Same rule as the attack buff: applied only after expiry, to the target's own
                // defense.
                if (this.target.defenseTimer.getRemaining() <= 0L) {
                    this.lastDefenseBonus = (int) this.calculator.evaluate(this.skill.description);
                    this.target.defense += this.lastDefenseBonus;
                }
                if (this != this.target) {
                    this.target.setState(12);
                    this.target.restartAnimation("stand");
                }
                this.target.defenseTimer.setDuration(this.skill.duration);
                this.target.defenseTimer.start();
                this.target.defenseTimer.pause();
            }
        }
    }

    /**
     * Registering the listener lets onFrameChanged end state 1 and release actionInProgress, which
     * update sets on each tick of the attack.
     */
    public final void startAttack() {
        this.playAnimation("attack1");
        this.getSprite().setListener(this);
        this.state = 1;
    }

    /**
     * Works like startAttack but with a named animation and state 2; the name must exist in the
     * library.
     */
    public final void startSkill(String name) {
        this.playAnimation(name);
        this.getSprite().setListener(this);
        this.state = 2;
    }

    /**
     * Only shows the value passed: it is stored in healAmount and drawn in state 13, and hp is not
     * changed here.
     */
    public final void applyItem(int height) {
        this.restartAnimation("\u7597\u4f24");
        this.state = 13;
        this.marked = true;
        this.healAmount = height;
        this.jumpHeight = 0;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Enters state 10 with the hit animation and a shake that starts at -5 when facing left and 5
     * otherwise; update moves it 2 per tick the other way.
     */
    private void beAttacked() {
        this.state = 10;
        this.restartAnimation("\u88ab\u653b\u51fb");
        if (this.facingLeft) {
            this.shakeX = -5;
        } else {
            this.shakeX = 5;
        }

    }

    /**
     * Unlike playAnimation, this rewinds to frame 0, restarts, and sets this unit as listener so
     * the animation's callbacks reach onFrameChanged.
     */
    private void restartAnimation(String name) {
        this.playAnimation(name);
        this.getSprite().setFrame(0);
        this.getSprite().restart();
        this.getSprite().setListener(this);
    }

    /**
     * A dead unit returns true without updating its sprite. Otherwise the frame's command runs
     * first, then status expiry, then the per-state counters, then the effect and aura frames, and
     * last the sprite update.
     */
    public boolean update() {
        if (this.dead) {
            return true;
        } else {
            FrameData buffer;
            if ((buffer = this.getSprite().getFrame()) != null && buffer.name != null) {
                this.execute(buffer.name, null);
                // Clearing the name keeps the command from running again on later ticks while the
                // same frame is shown.
                buffer.name = null;
            }

            // With zero duration from the constructor this holds until a status starts, so the
            // aura is dropped on every such tick. Only the first set flag is cleared per tick, and
            // a debuff gives back what it took.
            if (this.poisonTimer.getRemaining() <= 0L) {
                this.aura = null;
                if (this.poisoned) {
                    this.poisoned = false;
                } else if (this.paralyzed) {
                    this.paralyzed = false;
                } else if (this.defenseDown) {
                    this.defenseDown = false;
                    this.defense += this.lastDefenseBonus;
                } else if (this.attackDown) {
                    this.attackDown = false;
                    this.attack += this.lastAttackBonus;
                }
            }

            switch (this.state) {
                case 0: {
                    // On every standing tick, targets are forgotten and the sprite snaps back to
                    // the home position.
                    this.targets.removeAllElements();
                    this.effect = null;
                    this.setX(this.posX);
                    this.setY(this.posY);
                    break; }
                case 1: {
                    this.effect = null;
                    // Holds actionInProgress during the attack; onFrameChanged clears it.
                    this.battle.actionInProgress = true;
                    break; }
                case 2: {
                    if (this.healedSelf) {
                        this.jumpHeight += 2;
                    }
                    break; }
                case 3: this.dodgeRise += 2; break;
                case 9: this.effect = null; break;
                case 10: {
                    if (!this.battle.flashing) {
                        if (this.facingLeft) {
                            this.shakeX += 2;
                        } else {
                            this.shakeX -= 2;
                        }

                        // Integer division gives an arc: shakeX 5 gives -25/8 = -3, so shakeY is
                        // 2; then 3 gives 4, and 1 or -1 give 5, falling again past zero.
                        this.shakeY = -this.shakeX * this.shakeX / 8 + 5;
                    }
                    break; }
                case 11: case 13: this.jumpHeight += 2; break;
                default: {
                }
            }

            if (this.effect != null) {
                this.effect.nextFrame();
            }

            if (this.aura != null) {
                this.aura.nextFrame();
            }

            return super.update();
        }
    }

    public final void drawImage(Graphics graphics, Image image, int imgX, int imgY, int clipW, int clipH, int transform, int screenX, int screenY, int anchor) {
    }

    /**
     * Acts on state alone and ignores the animation passed in. Attack, skill, heal, buff and item
     * end by returning to stand and clearing actionInProgress. A hit that leaves hp at 0 or below
     * moves to state 9 and the dead animation, whose callback then sets dead.
     */
    public final void onFrameChanged(Animation animation) {
        switch (this.state) {
            case 1:
                this.state = 0;
                this.setX(this.posX);
                this.setY(this.posY);
                this.playAnimation("stand");
                this.battle.actionInProgress = false;
                this.counter = 0;
                this.battle.partyDrawnFirst = false;
                return;
            case 2:
                this.effect = null;
                this.healedSelf = false;
                this.state = 0;
                this.setX(this.posX);
                this.setY(this.posY);
                this.playAnimation("stand");
                this.battle.actionInProgress = false;
                this.counter = 0;

                // Only the marks are cleared here; update empties the targets list itself once
                // standing.
                for (int i = 0; i < this.targets.size(); ++i) {
                    this.target = (Combatant) this.targets.elementAt(i);
                    this.target.marked = false;
                }

                return;
            case 3:
                this.playAnimation("stand");
                this.state = 0;
                this.marked = false;
                return;
            case 9:
                this.battle.actionInProgress = false;
                this.dead = true;
                return;
            case 10:
                this.battle.hideBackground = false;
                // actionInProgress stays set through the dead animation until case 9 clears it.
                if (this.getHp() <= 0) {
                    this.setState(9);
                    this.restartAnimation("dead");
                    this.battle.actionInProgress = true;
                } else {
                    this.playAnimation("stand");
                    this.state = 0;
                }

                this.criticalHit = false;
                this.marked = false;
                return;
            case 11:
                this.playAnimation("stand");
                this.state = 0;
                this.battle.actionInProgress = false;
                return;
            case 12:
                this.playAnimation("stand");
                this.state = 0;
                this.battle.actionInProgress = false;
                break;
            case 13:
                this.playAnimation("stand");
                this.state = 0;
                this.battle.actionInProgress = false;
                this.marked = false;
                return;
            default:
        }
    }

    public final void onAnimationEnd() {
    }

    /**
     * An aura is rewound with repeat count -1, and this unit is not set as its listener.
     */
    private void setAura(Animation animation) {
        this.aura = animation;
        if (animation != null) {
            animation.setFrame(0);
            animation.setRepeatCount(-1);
            animation.restart();
        }

    }

    /**
     * An effect plays with repeat count 1 and this unit as listener, so its callbacks reach
     * onFrameChanged, which acts on this unit's current state.
     */
    private void setEffect(Animation animation) {
        this.effect = animation;
        if (animation != null) {
            animation.setFrame(0);
            animation.setRepeatCount(1);
            animation.restart();
            animation.setListener(this);
        }

    }

    /**
     * Runs a command string such as a frame name. The string is trimmed, one trailing ';' is
     * dropped, and the rest is split by Share.splitList, each entry handled in turn by its name
     * and parameters. Entries starting with "target" act on target or targets, and a "game" entry
     * named isBackImage sets the canvas background flag. Each entry is printed to standard output.
     */
    public final void execute(String behavior, Object param) {
        if ((behavior = behavior.trim()).length() > 0) {
            if (behavior.endsWith(";")) {
                behavior = behavior.substring(0, behavior.length() - 1);
            }

            String[] behaviorArray = Share.splitList(behavior);

            for (int i = 0; i < behaviorArray.length; ++i) {
                behaviorArray[i] = behaviorArray[i].trim();
                behavior = Share.extractName(behaviorArray[i]);
                String[] tokens = Share.parseParams(behaviorArray[i]);
                System.out.println(behaviorArray[i]);
                if (behaviorArray[i].startsWith("target")) {
                    if (behavior.equals("setMagic")) {
                        // Skips the effect while the single target is dodging.
                        if (this.target.state != 3) {
                            this.target.setEffect(this.battle.findMagic(tokens[0]));
                        }
                    } else if (behavior.equals("beattack")) {
                        if (this.target != null) {
                            this.target.damage = 0;
                            // A dodge, rolled against the target's dodgeRate out of 100, enters
                            // the dodge state and skips to the next entry with no damage.
                            if (GameUtil.chance(this.target.dodgeRate, 100)) {
                                this.target.state = 3;
                                this.target.dodgeRise = 0;
                                this.target.restartAnimation("\u88ab\u653b\u51fb");
                                continue;
                            }
                            int damage;
                            // Damage is attack minus the target's defense, floored at 0, then
                            // doubled on a critical roll: attack 50 against defense 30 deals 20,
                            // or 40 on a crit, and a target with 35 hp then drops to 0, not below.
                            if ((damage = this.attack - this.target.defense) < 0) {
                                damage = 0;
                            }

                            if (GameUtil.chance(this.critRate, 100)) {
                                this.battle.startFlash(200, 1, 16777215);
                                damage <<= 1;
                                this.target.criticalHit = true;
                            }

                            this.target.damage = damage;
                            if (this.target.getHp() > damage) {
                                this.target.setHp(this.target.getHp() - damage);
                            } else {
                                this.target.setHp(0);
                            }

                            this.target.beAttacked();
                        }
                    } else if (behavior.equals("killHit")) {
                        // Hits every listed target with the skill formula, evaluated after "atk="
                        // with the caster's attack, minus that target's defense and floored at 0;
                        // there is no dodge or critical roll here.
                        for (int j = 0; j < this.targets.size(); ++j) {
                            this.target = (Combatant) this.targets.elementAt(j);
                            if (this.target != null && this.skill != null) {
                                this.target.damage = 0;
                                this.calculator.evaluate(new StringBuffer("atk=").append(this.attack).toString());
                                int damage;
                                if ((damage = (int) this.calculator.evaluate(this.skill.description) - this.target.defense) < 0) {
                                    damage = 0;
                                }

                                this.target.damage = damage;
                                if (this.target.getHp() > damage) {
                                    this.target.setHp(this.target.getHp() - damage);
                                } else {
                                    this.target.setHp(0);
                                }

                                // A 30% roll applies the status chosen by skill.statusType: 1
                                // poison, 3 paralysis, 4 a fifth off defense (defense 47 loses 9),
                                // 5 a fifth off attack.
                                // Each one sets its own flag, clears the others (giving back a
                                // fifth they took) and restarts poisonTimer for skill.duration.
                                if (GameUtil.chance(30, 100)) {
                                    if (this.skill.statusType == 1) {
                                        this.target.poisoned = true;
                                        this.target.poisonValue = this.skill.duration;
                                        this.target.setAura(this.battle.findMagic("\u4e2d\u6bd2"));
                                        this.target.poisonTimer.setDuration((long) this.target.poisonValue);
                                        this.target.poisonTimer.start();
                                        this.target.poisonTimer.pause();
                                        this.target.paralyzed = false;
                                        this.target.defense += this.target.defenseDown ? this.target.lastDefenseBonus : 0;
                                        this.target.defenseDown = false;
                                        this.target.attack += this.target.attackDown ? this.target.lastAttackBonus : 0;
                                        this.target.attackDown = false;
                                    } else if (this.skill.statusType == 2) {
                                        // no status effect
                                    } else if (this.skill.statusType == 3) {
                                        this.target.paralyzed = true;
                                        this.target.poisonValue = this.skill.duration;
                                        this.target.setAura(this.battle.findMagic("\u9ebb\u75f9"));
                                        this.target.poisonTimer.setDuration((long) this.target.poisonValue);
                                        this.target.poisonTimer.start();
                                        this.target.poisonTimer.pause();
                                        this.target.poisoned = false;
                                        this.target.defense += this.target.defenseDown ? this.target.lastDefenseBonus : 0;
                                        this.target.defenseDown = false;
                                        this.target.attack += this.target.attackDown ? this.target.lastAttackBonus : 0;
                                        this.target.attackDown = false;
                                    } else if (this.skill.statusType == 4) {
                                        this.target.defenseDown = true;
                                        this.target.poisonValue = this.skill.duration;
                                        this.target.lastDefenseBonus = this.target.defense / 5;
                                        this.target.defense -= this.target.lastDefenseBonus;
                                        this.target.setAura(this.battle.findMagic("\u8bc5\u5492"));
                                        this.target.poisonTimer.setDuration((long) this.target.poisonValue);
                                        this.target.poisonTimer.start();
                                        this.target.poisonTimer.pause();
                                        this.target.poisoned = false;
                                        this.target.paralyzed = false;
                                        this.target.attack += this.target.attackDown ? this.target.lastAttackBonus : 0;
                                        this.target.attackDown = false;
                                    } else if (this.skill.statusType == 5) {
                                        this.target.attackDown = true;
                                        this.target.lastAttackBonus = this.target.attack / 5;
                                        this.target.attack -= this.target.lastAttackBonus;
                                        this.target.poisonValue = this.skill.duration;
                                        this.target.setAura(this.battle.findMagic("\u60ca\u5413"));
                                        this.target.poisonTimer.setDuration((long) this.target.poisonValue);
                                        this.target.poisonTimer.start();
                                        this.target.poisonTimer.pause();
                                        this.target.poisoned = false;
                                        this.target.paralyzed = false;
                                        this.target.defense += this.target.defenseDown ? this.target.lastDefenseBonus : 0;
                                        this.target.defenseDown = false;
                                    }
                                }

                                // Every target enters state 10, whether or not a status was
                                // applied.
                                this.target.beAttacked();
                            }
                        }
                    } else if (behavior.equals("killMagic")) {
                        // Gives each listed target the effect named by the first parameter; like
                        // the other list commands, it needs a skill to be set.
                        for (int j = 0; j < this.targets.size(); ++j) {
                            this.target = (Combatant) this.targets.elementAt(j);
                            if (this.target != null && this.skill != null) {
                                this.target.setEffect(this.target.battle.findMagic(tokens[0]));
                            }
                        }
                    } else if (behavior.equals("addHp")) {
                        this.healAllies();
                    } else if (behavior.equals("addSkillAtk")) {
                        this.boostAttackAllies();
                    } else if (behavior.equals("addSkillDef")) {
                        this.boostDefenseAllies();
                    } else if (behavior.equals("splash")) {
                        // Takes three integer parameters; a non-numeric one throws
                        // NumberFormatException.
                        this.battle.startFlash(Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]));
                    } else if (behavior.equals("attckNumTime")) {
                        // Sets the damage-number delay in milliseconds on each listed target, or
                        // on the single target when the list is empty; start then pause begins the
                        // countdown.
                        if (this.targets.size() != 0) {
                            for (int j = 0; j < this.targets.size(); ++j) {
                                this.target = (Combatant) this.targets.elementAt(j);
                                this.target.cooldownTimer.setDuration((long) Integer.parseInt(tokens[0]));
                                this.target.cooldownTimer.start();
                                this.target.cooldownTimer.pause();
                            }
                        } else {
                            this.target.cooldownTimer.setDuration((long) Integer.parseInt(tokens[0]));
                            this.target.cooldownTimer.start();
                            this.target.cooldownTimer.pause();
                        }
                    }
                } else if (behaviorArray[i].startsWith("game") && behavior.equals("isBackImage")) {
                    // Any value other than exactly "true" clears the flag.
                    this.battle.hideBackground = tokens[0].equals("true");
                }
            }

        }
    }
}
