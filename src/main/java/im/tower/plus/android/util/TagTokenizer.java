package im.tower.plus.android.util;

import im.tower.plus.android.data.bean.TodoTitle;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagTokenizer {

    /**
     * Example: "!!#work# fix bug" gives priorities ["!", "!"], tag "work" and title "fix bug". If
     * a step throws, the text as trimmed so far is kept.
     */
    public static TodoTitle segment(String input) {
        List<String> tags = new ArrayList<>();
        List<String> priorities = new ArrayList<>();
        try {
            input = parsePriority(input, priorities);
            input = parseTag(input, tags);
            input = parsePriority(input, priorities);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new TodoTitle(input.trim(), tags, priorities);
    }

    private static String parseTag(String input, List<String> result) {
        Pattern TAG_PATTERN = Pattern.compile("^[#＃]([\\p{L}\\p{N}._-]+)[#＃]?");
        Matcher matcher = TAG_PATTERN.matcher(input);
        while (matcher.find()) {
            //取得这个匹配：
            String group = matcher.group(0);
            input = input.substring(group.length()).trim();
            // The pattern is anchored at the start, so a new matcher over the shortened text is
            // needed to find the next tag; both # and fullwidth ＃ are stripped from the tag.
            matcher = TAG_PATTERN.matcher(input);
            result.add(group.replace("#", "").replace("＃", "").trim());
        }
        return input;
    }

    private static String parsePriority(String input, List<String> result) {
        Pattern priorityPattern = Pattern.compile("^[!！]+");
        Matcher matcher = priorityPattern.matcher(input);
        if (matcher.find()) {
            //取得这个匹配：
            String group = matcher.group(0);
            int count = group.length();
            input = input.substring(count).trim();
            // Each mark, ASCII or fullwidth, adds one "!" entry.
            for (int i = 0; i < count; i++) {
                result.add("!");
            }
        }
        return input;
    }
}
