package unnamed;

/**
 * Enemy combatant whose stats come from config expressions. The "lv" value is set on the same
 * parser before any stat is read.
 */
public final class Monster extends Combatant
{

    private ExpressionParser  parser = new ExpressionParser();
    private FightCanvas battle2;
    private SkillInfo[] skills;
    public int dropGold;
    public int dropExp;
    public String dropItem;
    private int dropRate;

      public Monster(AnimationData[] dataSets, int index, ConfigTable config, FightCanvas battle, int baseLevel)
       {
           super(dataSets[index], battle);
           battle2 = battle;
           // The level is the base level plus 0 or 1, so monsters built with the same base level
           // can differ by one.
           level = baseLevel + StringUtil.randomInt(0, 1);
           // This must run before the lookups below, so that expressions referring to lv see this
           // level.
           parser.evaluate((new StringBuffer()).append("lv=").append(level).toString());
           animName = config.get("\u540D\u5B57");
           hp = (int)parser.evaluate(config.get("\u547D\u503C"));
           // Attack gets a random spread of -5..5 on top of the configured value. Agility below gets
           // -4..0.
           attack = (int)parser.evaluate(config.get("\u653B\u51FB")) + StringUtil.randomInt(-5, 5);
           critRate = (int)parser.evaluate(config.get("\u66B4\u51FB\u7387"));
           dodgeRate = (int)parser.evaluate(config.get("\u95EA\u907F\u503C"));
           agility = (int)parser.evaluate(config.get("\u654F\u6377")) + StringUtil.randomInt(-4, 0);
           strikeOffsetX = (int)parser.evaluate(config.get("\u6218\u6597\u6570\u503C\u8D77\u70B9\u6C34\u5E73\u504F\u79FB"));
           strikeOffsetY = (int)parser.evaluate(config.get("\u6218\u6597\u6570\u503C\u8D77\u70B9\u5782\u76F4\u504F\u79FB"));
           // These use parseInt, not the parser, so the entries must be plain integer literals.
           // Anything else throws NumberFormatException out of the constructor.
           effectX = Integer.parseInt(config.get("\u88AB\u653B\u51FB\u7684\u4F4D\u7F6Ex"));
           effectY = Integer.parseInt(config.get("\u88AB\u653B\u51FB\u7684\u4F4D\u7F6Ey"));
           // Percent chance, out of 100, that update uses a skill instead of a normal attack. The
           // skills array is allocated only when this is above 0.
           skillChance = (int)parser.evaluate(config.get("\u6280\u80FD\u653B\u51FB\u6982\u7387"));
           maxHp = hp;
           if(skillChance > 0)
           {
               skills = new SkillInfo[2];
               for(int skillIndex = 0; skillIndex < skills.length; skillIndex++)
               {
                   // Each skill entry needs at least 12 "|"-separated fields. Fewer throws
                   // ArrayIndexOutOfBoundsException, and a non-number in an integer slot throws
                   // NumberFormatException.
                   String[] parts = StringUtil.split(config.get((new StringBuffer()).append("\u6280\u80FD").append(skillIndex + 1).toString()), "|");
                   skills[skillIndex] = new SkillInfo(parts[0], Integer.parseInt(parts[1]), parts[2], parts[3], Integer.parseInt(parts[4]), Integer.parseInt(parts[5]), Integer.parseInt(parts[6]), parts[7], Integer.parseInt(parts[8]), Integer.parseInt(parts[9]), parts[10], parts[11]);
               }

           }
           dropGold = (int)parser.evaluate(config.get("\u6389\u843D\u91D1\u5E01"));
           dropExp = (int)parser.evaluate(config.get("\u6389\u843D\u7ECF\u9A8C"));
           dropRate = (int)parser.evaluate(config.get("\u7269\u54C1\u6389\u843D\u51E0\u7387"));
           // When the dropRate roll below fails, dropItem stays null. Otherwise one entry is
           // picked from the list with equal chance.
           String[] drops = StringUtil.split(config.get("\u6389\u843D\u7269\u54C1"), "\uFF0C");
           if(StringUtil.chance(dropRate, 100))
               dropItem = drops[StringUtil.randomInt(0, drops.length - 1)];
       }

    /**
     * posX/posY keep this position, while the setX/setY calls in update move the monster next to
     * its target.
     */
    public final void setPosition(int i, int j)
    {
        setX(i);
        setY(j);
        posX = i;
        posY = j;
    }

    public final boolean update()
    {
        // Dead monsters return true without running the base update.
        if(isDead())
            return true;
        switch(state)
        {
        case 0: // '\0'
            // The action gauge fills only while none of these battle flags block it.
            if(!battle2.actionInProgress && battle2.menuState != 11 && !paralyzed && !battle2.returnToMainMenu)
            {
                // The counter grows by agility each frame and is capped at frameDelay. For example,
                // agility 12 with frameDelay 100 reaches 96 after 8 frames and is capped from 108 to
                // 100 on the ninth.
                counter+=agility;
                if(counter > battle2.frameDelay)
                    counter = battle2.frameDelay;
                if(counter >= battle2.frameDelay)
                {
                    int objectIndex = StringUtil.randomInt(0, battle2.partyData.size() - 1);
                    // Checked before the reroll loop below, which would never end if every party
                    // member were dead.
                    if(battle2.allPartyDead())
                        return true;
                    // Rerolls until it hits a living member. Party slots 0..partyData.size()-1
                    // must be non-null.
                    for(; battle2.party[objectIndex].isDead(); objectIndex = StringUtil.randomInt(0, battle2.partyData.size() - 1));
                    battle2.partyDrawnFirst = true;
                    // Setting actionInProgress also fails the guard above for every other monster,
                    // so only one monster starts an action at a time.
                    battle2.actionInProgress = true;
                    // skills[] is read only when this roll succeeds, and it exists only when
                    // skillChance > 0. A successful roll then picks either skill with a 50/50
                    // chance.
                    boolean chance = StringUtil.chance(skillChance, 100);
                    if(chance)
                    {
                        chance = StringUtil.chance(50, 100);
                        if(chance)
                        {
                            setSkill(skills[0]);
                            startSkill("attack2");
                            if(skills[0].singleTarget)
                            {
                                addTarget(battle2.party[objectIndex]);
                                // Cost 1 moves the monster beside the target, placed exactly as
                                // for a normal attack.
                                if(skills[0].cost == 1)
                                {
                                    setX(battle2.party[objectIndex].getX() - 40 + strikeOffsetX);
                                    setY(battle2.party[objectIndex].getY() + strikeOffsetY);
                                }
                            } else
                            {
                                // An area skill targets every non-null, living party member.
                                for(int i = 0; i < battle2.party.length; i++)
                                    if(battle2.party[i] != null && !battle2.party[i].isDead())
                                        addTarget(battle2.party[i]);

                            }
                        } else
                        {
                            setSkill(skills[1]);
                            startSkill("attack3");
                            if(skills[1].singleTarget)
                            {
                                addTarget(battle2.party[objectIndex]);
                                if(skills[1].cost == 1)
                                {
                                    setX(battle2.party[objectIndex].getX() - 40 + strikeOffsetX);
                                    setY(battle2.party[objectIndex].getY() + strikeOffsetY);
                                }
                            } else
                            {
                                for(int i = 0; i < battle2.party.length; i++)
                                    if(battle2.party[i] != null && !battle2.party[i].isDead())
                                        addTarget(battle2.party[i]);

                            }
                        }
                    } else
                    {
                        // Normal attack: the monster is placed 40 px left of the target, shifted
                        // by strikeOffsetX/strikeOffsetY.
                        setTarget(battle2.party[objectIndex]);
                        startAttack();
                        setX(battle2.party[objectIndex].getX() - 40 + strikeOffsetX);
                        setY(battle2.party[objectIndex].getY() + strikeOffsetY);
                    }
                }
            }
            break;

        case 9: // '\t'
            if(isDead())
                invisible = true;
            break;

        case 10: // '\n'
            // State 10 always faces the monster right.
            facingLeft = false;
            break;
        }
        return super.update();
    }
}
