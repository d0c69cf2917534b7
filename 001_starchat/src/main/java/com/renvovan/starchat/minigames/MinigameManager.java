/*
 * Runs a repeating chat quiz on the server scheduler: start() schedules launchGame, which picks a
 * random enabled game type, builds a question and its accepted answers, broadcasts it and arms a
 * timeout. The fields active, currentAnswers and questionStartTime hold the single game in
 * progress. They are shared by the launch methods, the timeout task and checkAnswer, which takes a
 * player's chat message. The first matching reply clears active, announces the winner with the
 * elapsed seconds and dispatches the configured reward commands as console. stop() cancels the
 * timer and clears active, so later replies and pending timeouts are ignored.
 */
package com.renvovan.starchat.minigames;

import com.renvovan.starchat.StarChat;
import com.renvovan.starchat.utils.ColorUtils;
import com.renvovan.starchat.utils.FoliaScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Manages automated mini-game events that periodically broadcast questions
 * and reward the first player to answer correctly. Supports trivia, math,
 * word unscramble, and type-the-phrase games.
 */
public class MinigameManager {

    private final StarChat plugin;
    /**
     * True between start() and stop(); it prevents a second timer and makes launchGame and
     * checkAnswer do nothing once stopped.
     */
    private boolean running = false;
    /**
     * Set by each successful launch method and cleared by a correct answer, the timeout task or
     * stop(). Whichever clears it first wins, so a timeout firing after a correct answer
     * broadcasts nothing.
     */
    private boolean active = false; // A game is currently in progress
    /**
     * Accepted replies for the current game, replaced wholesale by each launch. Trivia may hold
     * several answers; the other games hold exactly one: the lower-cased word or phrase, or the
     * decimal result for math.
     */
    private List<String> currentAnswers = new ArrayList<String>();
    /**
     * Set by launchGame only to the type that actually launched; types that returned false earlier
     * in the shuffled order leave it unchanged.
     */
    private String currentType = ""; // e.g. "trivia", "math"
    /**
     * Wall-clock milliseconds when the current question was broadcast; checkAnswer subtracts it to
     * report the answer time in whole seconds.
     */
    private long questionStartTime = 0;

    // Reference to the repeating task so we can cancel it on shutdown
    private FoliaScheduler.TaskWrapper minigameTask = null;

    public MinigameManager(StarChat plugin) {
        this.plugin = plugin;
    }

    /**
     * Start the minigame scheduler.
     */
    public void start() {
        if (running) return;
        running = true;

        FileConfiguration config = plugin.getConfigManager().getMinigamesConfig();
        // Both settings are seconds and are multiplied by 20 to get server ticks: the defaults 300
        // and 600 give a first game after 6000 ticks and then one every 12000 ticks. They are read
        // only here, so changing them takes a stop() and start().
        int intervalSeconds = config.getInt("interval", 600);
        int delaySeconds = config.getInt("initial-delay", 300);

        minigameTask = FoliaScheduler.runSyncTimer(plugin, this::launchGame,
                delaySeconds * 20L, intervalSeconds * 20L);
    }

    /**
     * Stop the minigame scheduler.
     */
    public void stop() {
        // Clearing active here makes a pending timeout task find no game and stay silent.
        running = false;
        active = false;
        // The task is null before the first start() and after a previous stop(), so stop() can be
        // called repeatedly.
        if (minigameTask != null) {
            minigameTask.cancel();
            minigameTask = null;
        }
    }

    /**
     * Check if a minigame is currently in progress.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Check if the minigame scheduler is running.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Launch a random mini-game event.
     */
    private void launchGame() {
        // A timer tick that arrives after stop() returns here without starting a game.
        if (!running) return;

        FileConfiguration config = plugin.getConfigManager().getMinigamesConfig();

        int minPlayers = config.getInt("min-players", 2);
        // With the default of 2, a lone online player never gets a game; this tick is skipped and
        // the next one checks again.
        if (Bukkit.getOnlinePlayers().size() < minPlayers) {
            return;
        }

        // Build a list of enabled game types
        List<String> enabledTypes = new ArrayList<String>();
        // Each type counts as enabled when its key is missing.
        if (config.getBoolean("types.trivia.enabled", true)) enabledTypes.add("trivia");
        if (config.getBoolean("types.math.enabled", true)) enabledTypes.add("math");
        if (config.getBoolean("types.unscramble.enabled", true)) enabledTypes.add("unscramble");
        if (config.getBoolean("types.type-race.enabled", true)) enabledTypes.add("type-race");

        // With all four types disabled, no game starts on this tick.
        if (enabledTypes.isEmpty()) return;

        // Shuffle and try to launch until one succeeds (fallback chain)
        Collections.shuffle(enabledTypes);

        // Each launch method returns false when its config has nothing usable (no trivia
        // questions, no word list or no phrase list), and the loop then tries the next shuffled
        // type. Math never returns false, so with math enabled some game always starts once the
        // player check passes.
        for (String type : enabledTypes) {
            boolean launched = false;
            switch (type) {
                case "trivia":
                    launched = launchTrivia(config);
                    break;
                case "math":
                    launched = launchMath(config);
                    break;
                case "unscramble":
                    launched = launchUnscramble(config);
                    break;
                case "type-race":
                    launched = launchTypeRace(config);
                    break;
            }
            if (launched) {
                currentType = type;
                return;
            }
        }
    }

    // ---- TRIVIA ----

    private boolean launchTrivia(FileConfiguration config) {
        // Each child key of this section is one question with a question string and either an
        // answers list or a single answer.
        ConfigurationSection questions = config.getConfigurationSection("types.trivia.questions");
        if (questions == null) return false;

        List<String> keys = new ArrayList<String>(questions.getKeys(false));
        if (keys.isEmpty()) return false;

        // Picks one child key uniformly at random; the key itself is never shown to players.
        String key = keys.get(new Random().nextInt(keys.size()));
        String question = questions.getString(key + ".question", "Unknown question");
        currentAnswers = questions.getStringList(key + ".answers");
        // An empty answers list falls back to the single answer string. If that is also empty, the
        // question is skipped and launchGame moves on to another type.
        if (currentAnswers.isEmpty()) {
            // Fallback to singular 'answer' key
            String singleAnswer = questions.getString(key + ".answer", "");
            if (!singleAnswer.isEmpty()) {
                currentAnswers.add(singleAnswer);
            }
        }

        if (currentAnswers.isEmpty()) return false;

        active = true;
        questionStartTime = System.currentTimeMillis();

        // Placeholders are replaced as plain text before colorizing, so colour codes inside the
        // prefix or the question text are also applied.
        String prefix = config.getString("prefix", "&#F8E593&l⭐ GAME &#B0B0B0» ");
        String announcement = config.getString("question-format",
                "%prefix%&#F2E8DC%question%")
                .replace("%prefix%", prefix)
                .replace("%question%", question);
        broadcastGame(ColorUtils.colorize(announcement));
        playGameSound(config);

        scheduleTimeout(config, prefix);
        return true;
    }

    // ---- MATH ----

    private boolean launchMath(FileConfiguration config) {
        Random rand = new Random();
        // Difficulty 1 or 3 selects easy or hard; any other value falls to the medium branch.
        int difficulty = config.getInt("types.math.difficulty", 2);

        int a, b, result;
        String op;

        switch (difficulty) {
            case 1: // Easy: addition/subtraction of numbers up to 50
                // Easy uses operands 1..50, and subtraction can go negative: 12 - 40 makes the
                // answer -28.
                a = rand.nextInt(50) + 1;
                b = rand.nextInt(50) + 1;
                op = rand.nextBoolean() ? "+" : "-";
                result = op.equals("+") ? a + b : a - b;
                break;
            case 3: // Hard: multiplication and larger numbers
                // Hard draws a in 10..109 and b in 2..21, so a product is at most 109 × 21 = 2289
                // and a difference lies between 10 - 21 = -11 and 107.
                a = rand.nextInt(100) + 10;
                b = rand.nextInt(20) + 2;
                String[] ops = {"+", "-", "×"};
                op = ops[rand.nextInt(ops.length)];
                if (op.equals("+")) result = a + b;
                else if (op.equals("-")) result = a - b;
                else result = a * b;
                break;
            default: // Medium (2)
                // Medium adds operands in 1..100; when multiplication is chosen, both operands are
                // redrawn in 1..20, keeping products at most 400.
                a = rand.nextInt(100) + 1;
                b = rand.nextInt(100) + 1;
                op = rand.nextBoolean() ? "+" : "×";
                if (op.equals("×")) {
                    a = rand.nextInt(20) + 1;
                    b = rand.nextInt(20) + 1;
                }
                result = op.equals("+") ? a + b : a * b;
                break;
        }

        // Only the decimal form is accepted: for 7 × 6 a reply of 42 wins and forty-two does not.
        currentAnswers = Collections.singletonList(String.valueOf(result));

        active = true;
        questionStartTime = System.currentTimeMillis();

        String prefix = config.getString("prefix", "&#F8E593&l⭐ GAME &#B0B0B0» ");
        // The × sign appears only in the question shown to players, never in an answer.
        String question = a + " " + op + " " + b + " = ?";
        String announcement = config.getString("question-format",
                "%prefix%&#F2E8DC%question%")
                .replace("%prefix%", prefix)
                .replace("%question%", question);
        broadcastGame(ColorUtils.colorize(announcement));
        playGameSound(config);

        scheduleTimeout(config, prefix);
        return true;
    }

    // ---- WORD UNSCRAMBLE ----

    private boolean launchUnscramble(FileConfiguration config) {
        List<String> words = config.getStringList("types.unscramble.words");
        if (words.isEmpty()) return false;

        String word = words.get(new Random().nextInt(words.size()));
        // The answer is the original word in lower case; checkAnswer compares ignoring case in any
        // event.
        currentAnswers = Collections.singletonList(word.toLowerCase());

        // Scramble the word
        String scrambled = scrambleWord(word);
        // Make sure scrambled is different from original
        int retries = 0;
        // A one-letter word, or one made of a single repeated letter, can never change order, so
        // after 10 retries it is shown unscrambled.
        while (scrambled.equalsIgnoreCase(word) && retries < 10) {
            scrambled = scrambleWord(word);
            retries++;
        }

        active = true;
        questionStartTime = System.currentTimeMillis();

        String prefix = config.getString("prefix", "&#F8E593&l⭐ GAME &#B0B0B0» ");
        String prompt = config.getString("types.unscramble.prompt", "Unscramble: &f");
        // Upper-casing the scrambled letters hides which letters were capitalised in the
        // configured word.
        String question = prompt + scrambled.toUpperCase();
        String announcement = config.getString("question-format",
                "%prefix%&#F2E8DC%question%")
                .replace("%prefix%", prefix)
                .replace("%question%", question);
        broadcastGame(ColorUtils.colorize(announcement));
        playGameSound(config);

        scheduleTimeout(config, prefix);
        return true;
    }

    /**
     * Scramble a word by shuffling its characters.
     */
    private String scrambleWord(String word) {
        char[] chars = word.toCharArray();
        Random rand = new Random();
        // Fisher–Yates shuffle: each position from the end swaps with a random index at or before
        // it, giving every ordering an equal chance, including the original one.
        for (int i = chars.length - 1; i > 0; i--) {
            int j = rand.nextInt(i + 1);
            char temp = chars[i];
            chars[i] = chars[j];
            chars[j] = temp;
        }
        return new String(chars);
    }

    // ---- TYPE THE PHRASE RACE ----

    private boolean launchTypeRace(FileConfiguration config) {
        List<String> phrases = config.getStringList("types.type-race.phrases");
        if (phrases.isEmpty()) return false;

        String phrase = phrases.get(new Random().nextInt(phrases.size()));
        // The phrase is shown unchanged but accepted in any case; inner spacing and punctuation
        // must still match, since only leading and trailing whitespace is trimmed.
        currentAnswers = Collections.singletonList(phrase.toLowerCase());

        active = true;
        questionStartTime = System.currentTimeMillis();

        String prefix = config.getString("prefix", "&#F8E593&l⭐ GAME &#B0B0B0» ");
        String prompt = config.getString("types.type-race.prompt", "Type this: &f");
        String question = prompt + phrase;
        String announcement = config.getString("question-format",
                "%prefix%&#F2E8DC%question%")
                .replace("%prefix%", prefix)
                .replace("%question%", question);
        broadcastGame(ColorUtils.colorize(announcement));
        playGameSound(config);

        scheduleTimeout(config, prefix);
        return true;
    }

    // ---- SHARED LOGIC ----

    /**
     * Schedule the timeout for the current question.
     */
    private void scheduleTimeout(final FileConfiguration config, final String prefix) {
        // Seconds, 60 by default, which is 1200 ticks after the question is broadcast.
        int timeout = config.getInt("timeout", 60);

        FoliaScheduler.runSyncLater(plugin, new Runnable() {
            @Override
            public void run() {
                if (active) {
                    active = false;
                    // Only the first accepted answer is revealed, even when a trivia question
                    // lists several.
                    String answer = currentAnswers.isEmpty() ? "?" : currentAnswers.get(0);
                    String timeoutMsg = config.getString("timeout-message",
                            "%prefix%&#EEA7B9Time's up! The answer was: &#F2E8DC%answer%")
                            .replace("%prefix%", prefix)
                            .replace("%answer%", answer);
                    broadcastGame(ColorUtils.colorize(timeoutMsg));
                }
            }
        }, timeout * 20L);
    }

    /**
     * Check if a chat message is the answer to the current game.
     *
     * @param player   The player who sent the message
     * @param message  The chat message
     */
    public void checkAnswer(Player player, String message) {
        // Messages are ignored between games, after stop(), and from players lacking the play
        // permission.
        if (!active || !running) return;
        if (!player.hasPermission("starchat.minigame.play")) return;

        // Only surrounding whitespace is trimmed, from the reply here and from each configured
        // answer below, before a case-insensitive match: " Paris " matches an answer "paris".
        String answer = message.trim().toLowerCase();
        boolean correct = false;

        for (String validAnswer : currentAnswers) {
            if (answer.equalsIgnoreCase(validAnswer.trim())) {
                correct = true;
                break;
            }
        }

        if (correct) {
            // Clearing active first stops a second correct reply from also winning and silences
            // the pending timeout.
            active = false;
            // Whole seconds, truncated: an answer after 7.9 s reports 7.
            long timeTaken = (System.currentTimeMillis() - questionStartTime) / 1000;

            FileConfiguration config = plugin.getConfigManager().getMinigamesConfig();
            String prefix = config.getString("prefix", "&#F8E593&l⭐ GAME &#B0B0B0» ");
            String winMsg = config.getString("win-message",
                    "%prefix%&#B8E6C8%player% &#B0B0B0answered correctly in &#F2E8DC%time%s&#B0B0B0!")
                    .replace("%prefix%", prefix)
                    .replace("%player%", player.getName())
                    .replace("%time%", String.valueOf(timeTaken))
                    .replace("%answer%", message);
            broadcastGame(ColorUtils.colorize(winMsg));

            // Execute reward commands
            List<String> rewards = config.getStringList("rewards");
            String rewardMode = config.getString("reward-mode", "all");
            // In "one" mode a single command is picked at random; any other mode value runs every
            // command in list order.
            if ("one".equalsIgnoreCase(rewardMode) && !rewards.isEmpty()) {
                Random rand = new Random();
                rewards = Collections.singletonList(rewards.get(rand.nextInt(rewards.size())));
            }

            for (String cmd : rewards) {
                // Both placeholder spellings become the winner's name.
                final String finalCmd = cmd
                        .replace("%player%", player.getName())
                        .replace("%player_name%", player.getName());
                // Each command is handed to the sync scheduler and run as the console sender
                // rather than dispatched inline.
                FoliaScheduler.runSync(plugin, new Runnable() {
                    @Override
                    public void run() {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCmd);
                    }
                });
            }

            // Play win sound for the winner
            String winSound = config.getString("win-sound", "entity.player.levelup");
            FoliaScheduler.playSoundForPlayer(plugin, player, winSound, 1.0f, 1.0f);
        }
    }

    // ---- HELPERS ----

    private void broadcastGame(String message) {
        // Reaches every online player, whether or not they hold the play permission.
        for (Player p : Bukkit.getOnlinePlayers()) {
            p.sendMessage(message);
        }
    }

    private void playGameSound(FileConfiguration config) {
        // Defaults to the note-block pling and, like the win sound, is played per player through
        // FoliaScheduler.
        String sound = config.getString("question-sound", "block.note_block.pling");
        for (Player p : Bukkit.getOnlinePlayers()) {
            FoliaScheduler.playSoundForPlayer(plugin, p, sound, 1.0f, 1.0f);
        }
    }
}
