package standin;

/** Stand-in for the host's launcher (NeoForge's loader and the game): see the README. */
public final class Launcher {
    public static void main(String[] args) {
        System.out.println("launcher");
    }
}
