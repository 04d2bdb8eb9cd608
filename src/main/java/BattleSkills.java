public final class BattleSkills {
    public static void load(String name) {
    }
}
