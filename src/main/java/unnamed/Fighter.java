package unnamed;

import cn.com.cyrotor.twof.system.Share;

/**
 * A combatant whose life, qi and soul are read and written through the Hero2 stats object.
 */
public final class Fighter extends Combatant {
    protected Hero2 stats;
    private ExpressionParser props;
    private FightCanvas battle3;
    private boolean ended;
    private Combatant[] targets2;
    private boolean arrived;

    public Fighter(AnimationData[] sprite, int teamSide, FightCanvas battle,
            Hero2 p, Combatant[] enemies) {
        super(sprite[teamSide], battle);

        this.stats = p;
        this.battle3 = battle;
        this.targets2 = enemies;
        this.animName = p.name;
        this.hp = (p.getCurrentLife() + p.getTotalLife());
        this.qi = (p.getCurrentQi() + p.getTotalQi());
        this.soul = p.getCurrentSoul();
        // Each computed attack gets a fresh random offset from StringUtil.randomInt(-5, 5).
        this.attack = (p.getAttack() + p.getTotalAttack() + StringUtil.randomInt(-5, 5));
        this.defense = (p.getMaxDefense() + p.getTotalDefense());
        this.critRate = (p.getMaxCrit() + p.getTotalCrit());
        this.dodgeRate = (p.getMaxDodge() + p.getTotalAgility());
        this.agility = (p.getMaxAgility() + p.getTotalDodge());
        this.reserveD = p.startOffsetX;
        this.reserveE = p.startOffsetY;
        this.effectX = p.hitX;
        this.effectY = p.hitY;

        // Battle positions are expressions that may use screen.width and screen.height, so these
        // must be defined before evaluating them.
        this.props = new ExpressionParser();
        this.props.evaluate("screen.width=" + battle.screenWidth);
        this.props.evaluate("screen.height=" + battle.screenHeight);

        this.maxHp = p.getMaxLife();

        // A teamSide other than 0 to 2 leaves the position unset here, and sprite[teamSide] above
        // must exist.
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
        // Records the home position before any attack moves the fighter.
        this.posX = this.getX();
        this.posY = this.getY();

        this.ended = false;
    }

    public final void setLeveledUp(boolean flag) {
        this.ended = flag;

    }

    public final String getNewSkill() {
        return stats.getTitle();
    }

    public final boolean hasLeveledUp() {
        return ended;
    }

    public final int getLevel() {
        return stats.getLevel();
    }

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
        Hero2 hero = this.stats;
        int lastExp = hero.getExpToNext();
        int currExp = hero.getExp();
        int level = hero.getLevel();
        currExp += exp;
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
            // At level 99 or above, progress is held at the current threshold.
            hero.setExp(lastExp);
            return false;
        } else {
            hero.setExp(currExp);
            return false;
        }
    }

    public final boolean isActing() {
        return arrived;
    }

    public final void setActing(boolean flag) {
        arrived = flag;
    }

    public final void setState(int value) {
        this.state = value;
    }

    public final boolean update() {
        // Each Hero2 flag clears its local condition once and is then reset.
        if (this.stats.isLocked()) {
            this.paralyzed = false;
            this.stats.setLocked(false); 
        }

        if (this.stats.isBlocked()) {
            this.defenseDown = false;
            this.stats.setBlocked(false); 
        }

        if (this.stats.isStunned()) {
            this.poisoned = false;
            this.stats.setStunned(false); 
        }

        if (this.stats.isInvisible()) {
            this.attackDown = false;
            this.stats.setInvisible(false); 
        }

        if (!(this.attackDown||this.poisoned||this.defenseDown||this.paralyzed)) {
            this.aura = null;
        }
        // When a buff timer expires, the value returns to its base from stats. Attack gets a new
        // random offset each time.
        if (this.attackTimer.getRemaining() <= 0L){
            setAttack(stats.getAttack() + stats.getTotalAttack()
                    + StringUtil.randomInt(-5, 5));  
        }
        if (this.defenseTimer.getRemaining() <= 0L){
            setDefense(stats.getMaxDefense()+stats.getTotalDefense());
        }

        if (this.isDead()) {
            return true;
        }
        switch (this.state) {

        // Waiting to execute a command
        case 0:
            if (battle3.actionInProgress == false && battle3.menuState != 11
                    && this.paralyzed == false) {
                // The counter fills by agility each frame and is capped at frameDelay. Setting
                // actionInProgress stops every counter that checks it while the command menu is
                // open.
                this.counter += this.agility;

                if (this.counter > battle3.frameDelay) {
                    this.counter = battle3.frameDelay;
                }

                if (this.counter >= battle3.frameDelay) {
                    battle3.commandMenuOpen = true;
                    battle3.actionInProgress = true;
                    battle3.menuState = 0;
                    battle3.commandIndex = 0;
                    this.arrived = true;
                }
            }

            break;

        case 1:
            // Waiting to start an attack
            if (battle3.attackConfirmed) {
                this.arrived = false;
                // One fighter, matched by name, attacks in place. The others move beside the
                // target, offset by 40/-10 plus their own offsets.
                if (!this.animName.equals("司马紫嫣")) {
                    this.setX(this.targets2[battle3.getTargetIndex()].getX()
                            + 40 + reserveD);
                    this.setY(this.targets2[battle3.getTargetIndex()].getY()
                            - 10 + reserveE);
                }
                this.startAttack();

                battle3.attackConfirmed = false;
                this.setTarget(this.targets2[battle3.getTargetIndex()]);
            }

            break;

        case 2:
            this.arrived = false;
            break;

        case 10:
            this.facingLeft = true;
            break;
        }
        return super.update();
    }
}
