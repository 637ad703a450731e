/*
 * Builds a battle combatant from a PartyMember and keeps its life, qi and soul in that shared
 * object, so battle changes persist on the party member. The constructor copies the stats into the
 * inherited combat fields and resolves the on-screen position from Share expressions that use the
 * screen size. Each frame, update clears statuses whose cure flags are set on the PartyMember,
 * restores expired attack and defense buffs, and then runs a small state machine. That machine
 * uses the FightCanvas flags to open the command menu and to launch a confirmed attack before
 * handing off to Combatant.update.
 */
package unnamed;

import cn.com.cyrotor.twof.system.Share;

/**
 * A combatant whose life, qi and soul are read and written through the PartyMember stats object.
 */
public final class Fighter extends Combatant {
    protected PartyMember stats;
    /**
     * Holds screen.width and screen.height as variables so the position expressions from Share can
     * refer to them.
     */
    private ExpressionParser props;
    private FightCanvas battle;
    private boolean leveledUp;
    /**
     * Indexed by battle.getTargetIndex() when an attack starts.
     */
    private Combatant[] enemies;
    /**
     * True from the frame this fighter opens the command menu until its attack starts or it enters
     * state 2.
     */
    private boolean acting;

    public Fighter(AnimationData[] sprite, int teamSide, FightCanvas battle,
            PartyMember hero, Combatant[] enemies) {
        super(sprite[teamSide], battle);

        this.stats = hero;
        this.battle = battle;
        this.enemies = enemies;
        this.animName = hero.name;
        // Starting values add the PartyMember's current figure to its total figure; attack also
        // gets a random offset from StringUtil.randomInt(-5, 5).
        this.hp = (hero.getCurrentLife() + hero.getTotalLife());
        this.qi = (hero.getCurrentQi() + hero.getTotalQi());
        this.soul = hero.getCurrentSoul();
        this.attack = (hero.getAttack() + hero.getTotalAttack() + StringUtil.randomInt(-5, 5));
        this.defense = (hero.getMaxDefense() + hero.getTotalDefense());
        this.critRate = (hero.getMaxCrit() + hero.getTotalCrit());
        this.dodgeRate = (hero.getMaxDodge() + hero.getTotalAgility());
        this.agility = (hero.getMaxAgility() + hero.getTotalDodge());
        this.strikeOffsetX = hero.startOffsetX;
        this.strikeOffsetY = hero.startOffsetY;
        this.effectX = hero.hitX;
        this.effectY = hero.hitY;

        this.props = new ExpressionParser();
        this.props.evaluate("screen.width=" + battle.screenWidth);
        this.props.evaluate("screen.height=" + battle.screenHeight);

        this.maxHp = hero.getMaxLife();

        // teamSide picks both the sprite and the slot position; other values leave the position
        // unchanged, and an index outside sprite throws.
        switch (teamSide) {
        case 0:
            this.setX((int) this.props.evaluate(Share.heroOneBattleX));
            this.setY((int) this.props.evaluate(Share.heroOneBattleY));
            break;

        case 1:
            this.setX((int) this.props.evaluate(Share.heroTwoBattleX));
            this.setY((int) this.props.evaluate(Share.heroTwoBattleY));
            break;

        case 2:
            this.setX((int) this.props.evaluate(Share.heroThreeBattleX));
            this.setY((int) this.props.evaluate(Share.heroThreeBattleY));
            break;
        }
        // Records the resolved slot as the fighter's home position.
        this.posX = this.getX();
        this.posY = this.getY();

        this.leveledUp = false;
    }

    public final void setLeveledUp(boolean flag) {
        this.leveledUp = flag;

    }

    public final String getNewSkill() {
        return stats.getTitle();
    }

    public final boolean hasLeveledUp() {
        return leveledUp;
    }

    public final int getLevel() {
        return stats.getLevel();
    }

    /**
     * These getters and setters go straight to the PartyMember, not to the hp, qi and soul fields
     * set in the constructor.
     */
    public final int getHp() {
        return stats.getCurrentLife();
    }

    public final void setHp(int value) {
        stats.setCurrentLife(value);
    }

    public final int getQi() {
        return stats.getCurrentQi();
    }

    public final void setQi(int value) {
        stats.setCurrentQi(value);
    }

    public final int getSoul() {
        return stats.getCurrentSoul();
    }

    public final void setSoul(int value) {
        stats.setCurrentSoul(value);
    }

    public final int getMaxHp() {
        return stats.getMaxLife();
    }

    public final int getMaxQi() {
        return stats.getMaxQi();
    }

    public final int getMaxSoul() {
        return stats.getMaxSoul();
    }

    /**
     * Adds experience and levels up below level 99.
     * 
     * @param exp
     * @return true if at least one level was gained
     */
    public final boolean gainExp(int exp) {
        PartyMember hero = this.stats;
        int lastExp = hero.getExpToNext();
        int currExp = hero.getExp();
        int level = hero.getLevel();
        currExp += exp;
        // Only a total that reaches the current requirement can level up.
        if (currExp >= lastExp) {
            if (level < 99) {
                // getExp holds experience progress. The requirement is read again on every pass
                // because levelUp may change it. For example, with 100 needed, 80 held and 50
                // gained: level up, progress 30.
                while (currExp >= hero.getExpToNext() && hero.getLevel() < 99) {
                    hero.setExp(currExp - hero.getExpToNext());
                    currExp -= hero.getExpToNext();
                    hero.levelUp();
                }
                return true;
            }
            // At level 99 or above, progress is held at the requirement and false is returned even
            // though the threshold was reached.
            hero.setExp(lastExp);
            return false;
        } else {
            // Below the requirement the sum is simply stored. For example, with 100 needed, 30
            // held and 20 gained, 50 is stored and false is returned.
            hero.setExp(currExp);
            return false;
        }
    }

    public final boolean isActing() {
        return acting;
    }

    public final void setActing(boolean flag) {
        acting = flag;
    }

    public final void setState(int value) {
        this.state = value;
    }

    public final boolean update() {
        // Each cure an item script set (relPARA, relCURSE, relPOISON, relSHOCK) clears its status once
        // and is then reset.
        if (this.stats.isParalysisCured()) {
            this.paralyzed = false;
            this.stats.setParalysisCured(false); 
        }

        if (this.stats.isCurseCured()) {
            this.defenseDown = false;
            this.stats.setCurseCured(false); 
        }

        if (this.stats.isPoisonCured()) {
            this.poisoned = false;
            this.stats.setPoisonCured(false); 
        }

        if (this.stats.isShockCured()) {
            this.attackDown = false;
            this.stats.setShockCured(false); 
        }

        if (!(this.attackDown||this.poisoned||this.defenseDown||this.paralyzed)) {
            this.aura = null;
        }
        // While the buff timer has run out, attack is recomputed from stats every frame, so the
        // random offset is rolled again each frame.
        if (this.attackTimer.getRemaining() <= 0L){
            setAttack(stats.getAttack() + stats.getTotalAttack()
                    + StringUtil.randomInt(-5, 5));  
        }
        if (this.defenseTimer.getRemaining() <= 0L){
            setDefense(stats.getMaxDefense()+stats.getTotalDefense());
        }

        // A dead fighter returns here and skips both the state machine and Combatant.update.
        if (this.isDead()) {
            return true;
        }
        switch (this.state) {

        // Waiting to execute a command
        case 0:
            if (battle.actionInProgress == false && battle.menuState != 11
                    && this.paralyzed == false) {
                // The counter fills by agility each frame and is capped at frameDelay. Setting
                // actionInProgress stops every counter that checks it while the command menu is
                // open.
                this.counter += this.agility;

                if (this.counter > battle.frameDelay) {
                    this.counter = battle.frameDelay;
                }

                // Example: with agility 7 and frameDelay 100, the fifteenth frame reaches 105,
                // which is clamped to 100, and the menu opens with the first command selected. The
                // counter is not reset here.
                if (this.counter >= battle.frameDelay) {
                    battle.commandMenuOpen = true;
                    battle.actionInProgress = true;
                    battle.menuState = 0;
                    battle.commandIndex = 0;
                    this.acting = true;
                }
            }

            break;

        case 1:
            // Waiting to start an attack
            if (battle.attackConfirmed) {
                this.acting = false;
                // Every fighter except the one whose animName equals this literal moves next to
                // the target before striking, at its x plus 40 and its y minus 10, plus its own
                // strike offsets. That one fighter attacks from its slot.
                if (!this.animName.equals("司马紫嫣")) {
                    this.setX(this.enemies[battle.getTargetIndex()].getX()
                            + 40 + strikeOffsetX);
                    this.setY(this.enemies[battle.getTargetIndex()].getY()
                            - 10 + strikeOffsetY);
                }
                this.startAttack();

                battle.attackConfirmed = false;
                // The target is set after startAttack, from the same target index.
                this.setTarget(this.enemies[battle.getTargetIndex()]);
            }

            break;

        case 2:
            this.acting = false;
            break;

        case 10:
            this.facingLeft = true;
            break;
        }
        // Returns the result of Combatant.update for the states that reach here.
        return super.update();
    }
}
