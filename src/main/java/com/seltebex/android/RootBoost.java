package com.seltebex.android;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Rooted performance mode: a shell script runs under `su` while the marker file exists and the
 * app process is alive, applies CPU/GPU limits according to the power_mode read from
 * larecomp.ini once a second, and restores the saved defaults when it exits.
 */
final class RootBoost {
    private static final String TAG = "SelteBex";
    private static Process sProc;

    static boolean enabled(Context ctx) {
        // Root boost is on unless the "root_boost" preference was set to false, and it also needs
        // an su binary.
        return ctx.getSharedPreferences("perf", Context.MODE_PRIVATE).getBoolean("root_boost", true)
                && hasSu();
    }

    private static boolean hasSu() {
        // This only checks that an su file exists. Whether root is actually granted shows up only
        // when su runs.
        for (String d : new String[]{"/system/bin", "/system/xbin", "/sbin", "/product/bin",
                "/debug_ramdisk", "/system_ext/bin"})
            if (new File(d, "su").exists()) return true;
        return false;
    }

    /**
     * Arguments are the marker path, the app PID and the ini path. The loop ends once the marker
     * is gone or the PID no longer exists, and the defaults saved at startup are written back
     * after it.
     */
    private static final String SCRIPT =
        "M=\"$1\"; PID=\"$2\"; INI=\"$3\"\n"
        + "g=/sys/class/kgsl/kgsl-3d0\n"
        + "c7=/sys/devices/system/cpu/cpu7/core_ctl/min_cpus\n"
        // Save the untouched defaults once so they can be restored when the loop ends.
        + "gmin=; for f in $(cat $g/devfreq/available_frequencies 2>/dev/null); do [ -z \"$gmin\" ] || [ $f -lt $gmin ] && gmin=$f; done\n"
        + "gpl=$(( $(cat $g/num_pwrlevels 2>/dev/null || echo 1) - 1 )); cmin=$(cat $c7 2>/dev/null)\n"
        + "tpl=$(cat $g/thermal_pwrlevel 2>/dev/null); lim=$(cat /sys/power/cpufreq_max_limit 2>/dev/null)\n"
        + "smax=\"\"; for p in /sys/devices/system/cpu/cpufreq/policy*; do smax=\"$smax $p:$(cat $p/scaling_max_freq 2>/dev/null)\"; done\n"
        // Default-mode GPU floor: the lowest available frequency that is at least 3/4 of the top one.
        + "gtop=$(cat $g/devfreq/max_freq 2>/dev/null); gbal=$gtop\n"
        + "for f in $(cat $g/devfreq/available_frequencies 2>/dev/null); do [ $(( f / 1000 * 4 )) -ge $(( gtop / 1000 * 3 )) ] && [ $f -lt $gbal ] && gbal=$f; done\n"
        + "while [ -f \"$M\" ] && kill -0 \"$PID\" 2>/dev/null; do\n"
        // power_mode is re-read every second so a mode change applies without restarting the script.
        + "  mode=$(grep -m1 '^power_mode' \"$INI\" 2>/dev/null | tr -dc 0-9)\n"
        // Leaving mode 1 puts the saved per-policy CPU maxima and core_ctl minimum back once.
        + "  [ \"$mode\" != 1 ] && [ -n \"$raised\" ] && { [ -n \"$cmin\" ] && echo $cmin > $c7 2>/dev/null; for e in $smax; do echo ${e#*:} > ${e%%:*}/scaling_max_freq 2>/dev/null; done; raised=; }\n"
        + "  if [ \"$mode\" = 1 ]; then\n"
        // mode 1: lift the CPU limit, raise every policy to its own max, pin the GPU to its max.
        + "    echo -1 > /sys/power/cpufreq_max_limit 2>/dev/null; raised=1\n"
        + "    for p in /sys/devices/system/cpu/cpufreq/policy*; do cat $p/cpuinfo_max_freq > $p/scaling_max_freq 2>/dev/null; done\n"
        + "    echo 1 > $c7 2>/dev/null\n"
        + "    cat $g/devfreq/max_freq > $g/devfreq/min_freq 2>/dev/null\n"
        + "    echo 0 > $g/min_pwrlevel 2>/dev/null\n"
        // relax the GPU thermal level only while the battery is below 45C
        + "    bt=$(cat /sys/class/power_supply/battery/temp 2>/dev/null)\n"
        + "    [ \"${bt:-999}\" -lt 450 ] && echo 0 > $g/thermal_pwrlevel 2>/dev/null\n"
        + "  elif [ \"$mode\" = 2 ]; then\n"
        // mode 2: keep the saved CPU limit, pin the GPU to its max.
        + "    [ -n \"$lim\" ] && [ \"$(cat /sys/power/cpufreq_max_limit 2>/dev/null)\" = -1 ] && echo $lim > /sys/power/cpufreq_max_limit 2>/dev/null\n"
        + "    cat $g/devfreq/max_freq > $g/devfreq/min_freq 2>/dev/null\n"
        + "    echo 0 > $g/min_pwrlevel 2>/dev/null\n"
        // below 45C relax the GPU thermal level, otherwise restore the saved one
        + "    bt=$(cat /sys/class/power_supply/battery/temp 2>/dev/null)\n"
        + "    if [ \"${bt:-999}\" -lt 450 ]; then echo 0 > $g/thermal_pwrlevel 2>/dev/null\n"
        + "    elif [ -n \"$tpl\" ] && [ \"$tpl\" != 0 ]; then echo $tpl > $g/thermal_pwrlevel 2>/dev/null; fi\n"
        + "  else\n"
        + "    [ -n \"$lim\" ] && [ \"$(cat /sys/power/cpufreq_max_limit 2>/dev/null)\" = -1 ] && echo $lim > /sys/power/cpufreq_max_limit 2>/dev/null\n"
        + "    echo $gbal > $g/devfreq/min_freq 2>/dev/null\n"
        + "    [ -n \"$gpl\" ] && [ \"$(cat $g/min_pwrlevel 2>/dev/null)\" = 0 ] && echo $gpl > $g/min_pwrlevel 2>/dev/null\n"
        // restore the saved thermal level if it was relaxed to 0 and the default isn't 0
        + "    [ -n \"$tpl\" ] && [ \"$(cat $g/thermal_pwrlevel 2>/dev/null)\" = 0 ] && [ \"$tpl\" != 0 ] && echo $tpl > $g/thermal_pwrlevel 2>/dev/null\n"
        + "  fi\n"
        + "  sleep 1\n"
        + "done\n"
        + "[ -n \"$gmin\" ] && echo $gmin > $g/devfreq/min_freq 2>/dev/null\n"
        + "[ -n \"$gpl\" ] && echo $gpl > $g/min_pwrlevel 2>/dev/null\n"
        + "[ -n \"$tpl\" ] && echo $tpl > $g/thermal_pwrlevel 2>/dev/null\n"
        + "[ -n \"$cmin\" ] && echo $cmin > $c7 2>/dev/null\n"
        + "for e in $smax; do echo ${e#*:} > ${e%%:*}/scaling_max_freq 2>/dev/null; done\n"
        + "[ -n \"$lim\" ] && echo $lim > /sys/power/cpufreq_max_limit 2>/dev/null\n";

    private static File marker(Context ctx) { return new File(ctx.getFilesDir(), "root_boost.on"); }

    /** Creates the marker and, unless the script is already running, starts it under `su`. */
    static synchronized void start(Context ctx) {
        // When the mode is disabled, no marker is created, so a script still running from earlier
        // winds down.
        if (!enabled(ctx)) return;
        try {
            File m = marker(ctx);
            // The marker is created before the running check. If stop is followed by start within
            // the script's one-second sleep, the live script sees the marker again and keeps going
            // instead of exiting.
            m.createNewFile();
            // sProc is static, so this check covers only scripts started by this process.
            if (sProc != null && sProc.isAlive()) return;  // already running for this process
            File sh = new File(ctx.getFilesDir(), "root_boost.sh");
            try (FileOutputStream o = new FileOutputStream(sh)) {
                o.write(SCRIPT.getBytes(StandardCharsets.UTF_8)); }
            File ext = ctx.getExternalFilesDir(null);
            // Without external storage the ini path is empty. The grep then finds no mode and the
            // script stays in the default branch.
            String ini = ext != null ? new File(ext, "larecomp.ini").getAbsolutePath() : "";
            // Passing this PID lets the script stop on its own when the app process dies.
            sProc = new ProcessBuilder("su", "-c", "sh " + sh.getAbsolutePath() + " " + m
                    .getAbsolutePath() + " " + android.os.Process.myPid() + " " + ini)
                    .redirectErrorStream(true)
                    .redirectOutput(new File(ctx.getFilesDir(), "root_boost.log"))
                    .start();
            Log.i(TAG, "[perf] root performance mode on");
        } catch (Exception e) {
            Log.w(TAG, "[perf] root performance mode unavailable: " + e);
        }
    }

    /**
     * This only removes the marker. The script notices within about a second, restores the
     * defaults and exits, after which start can launch a new one.
     */
    static synchronized void stop(Context ctx) { marker(ctx).delete(); }
}
