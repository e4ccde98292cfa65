/*
 * Swing window for a room chat driven by ChatCore. It builds the connection, password and room
 * controls, a scrolling list of chat rows that expire, and the send and call controls, and it
 * passes button actions to ChatCore. ChatCore reports back through the Listener methods, which may
 * run off the event thread, so UI changes are queued with invokeLater. Each row holds an absolute
 * deadline, and a 200 ms sweeper removes expired rows and drops their media arrays. Guard timers
 * watch for focus loss, new clipboard images and input-method violations; on a hit, selfDestruct
 * wipes rows and the recording buffer, shuts the core and exits with code 71.
 */
package selrovia.desktop;

import selrovia.core.AudioIO;
import selrovia.core.ChatCore;
import selrovia.core.StoragePolicy;
import selrovia.core.Wav;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowStateListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

public class DesktopApp extends JFrame implements ChatCore.Listener {
    /**
     * Recording itself keeps running past this cap; onPcm only stops appending chunks once more
     * than 60 s have passed since recStart.
     */
    private static final int MAX_RECORD_MS = 60_000;
    /**
     * The guard compares with ">", so the third counted background event inside one FG_WINDOW_MS
     * window triggers selfDestruct.
     */
    private static final int FG_LIMIT = 2;
    private static final long FG_WINDOW_MS = 10_000L;
    /**
     * Delay before scheduleFgCheck rechecks focus, so a transient dialog or popup activation is
     * not counted.
     */
    private static final int FG_SETTLE_MS = 350;
    /**
     * Lifetime of notice rows added by addNotice; the sweeper removes them after this.
     */
    private static final long NOTICE_MS = 2_000L;
    private static final int IME_POLL_MS = 800;

    /**
     * Read from core on every call, so a changed retention applies only to rows added after the
     * change.
     */
    private long ttlMs() { return core.getRetentionMs(); }

    /** 启动时安装盘符识别并记录其是否就绪。 */
    private void installStorageProbe() {
        // Throwable is caught, so errors as well as exceptions from the probe leave startup
        // running without it.
        try {
            WinDriveProbe.install();
            log("STORAGE", StoragePolicy.hasProbe()
                    ? "盘符识别已就绪（只允许外接移动硬盘落盘）"
                    : "盘符识别不可用：" + WinDriveProbe.unavailableReason());
        } catch (Throwable t) { /* 探针不可用时不影响运行 */ }
    }

    /** 删除聊天记录：清空本机，并通知房间内其他参与者一起清空。 */
    private void purgeAllRecords() {
        // The rows are cleared first (queued on the event thread); purgeAll's result says whether
        // the purge was also sent to the room, which picks the status text and the log tag.
        dropAllRows();
        boolean broadcast = core.purgeAll();
        setStatus(broadcast ? "已清空聊天记录，并通知房间内其他参与者" : "已清空本机聊天记录");
        log("PURGE", broadcast ? "broadcast" : "local");
    }

    /** 移除所有聊天行并释放媒体引用（供删除本机/响应对端清空共用）。 */
    private void dropAllRows() {
        // Queued with invokeLater so it can be called from Listener callbacks on non-event
        // threads; iterating from the end keeps unvisited indices valid while removing, and only
        // ChatRow components are removed.
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            for (int i = chatList.getComponentCount() - 1; i >= 0; i--) {
                Component c = chatList.getComponent(i);
                if (c instanceof ChatRow) {
                    ((ChatRow) c).media = null;
                    chatList.remove(i);
                }
            }
            chatList.revalidate(); chatList.repaint();
        }});
    }

    private static final Color C_MINE = new Color(0x15, 0x65, 0xC0);
    private static final Color C_THEIRS = new Color(0x2E, 0x7D, 0x32);
    private static final Color C_LINK = new Color(0x15, 0x65, 0xC0);
    private static final Color C_SYS = new Color(138, 138, 138);
    private static final Color C_NOTICE = new Color(0xC6, 0x28, 0x28);
    private static final Color C_BUBBLE_MINE = new Color(214, 230, 250);
    private static final Color C_BUBBLE_THEIRS = new Color(236, 239, 243);
    private static final Color C_BG = new Color(247, 248, 250);

    /**
     * Built with this window as its Listener; field initialisers run before the constructor body,
     * so core already exists when the body runs.
     */
    private final ChatCore core = new ChatCore(this);
    private final SoundAudioIO audioIO = new SoundAudioIO();

    private final JTextField ipField = new JTextField(20);
    private final JTextField portField = new JTextField(5);
    /** 房间人数上限（含服务端自己）。 */
    private final JSpinner roomSpinner = new JSpinner(new SpinnerNumberModel(ChatCore.DEFAULT_ROOM_SIZE, ChatCore.MIN_ROOM_SIZE, ChatCore.MAX_ROOM_SIZE, 1));
    /** 入房密码。 */
    private final JTextField pwField = new JTextField(24);
    private final JButton genPwBtn = new JButton("随机生成");
    private final JButton copyPwBtn = new JButton("复制");
    private final JButton clearPwBtn = new JButton("清除");
    private final JLabel pwInfoLabel = new JLabel(" ");
    private final JButton serverBtn = new JButton("作为服务端");
    private final JButton clientBtn = new JButton("作为客户端");
    private final JButton stopBtn = new JButton("断开");
    /** 删除聊天记录：清空本机与房间内其他人的记录。 */
    private final JButton purgeBtn = new JButton("删除聊天记录");
    private final JLabel statusLabel = new JLabel("未连接");

    private final JPanel chatList = new JPanel();
    private final JScrollPane chatScroll;

    private final JTextField msgField = new JTextField();
    private final JButton sendBtn = new JButton("发送");
    private final JButton imgBtn = new JButton("图片");
    private final JButton vidBtn = new JButton("视频");
    private final JButton voiceBtn = new JButton("语音");
    private final JButton callBtn = new JButton("通话");
    private final JButton rejectBtn = new JButton("拒绝");

    /**
     * Fires every 200 ms on the event thread to run sweep; selfDestruct stops it.
     */
    private final Timer sweeper;

    /**
     * Non-null exactly while a voice recording is in progress; the mic callback thread writes to
     * it under recLock.
     */
    private ByteArrayOutputStream recBuf;
    private long recStart;
    private final Object recLock = new Object();

    private PrintWriter logWriter;
    private final String[] pendingArgs;

    /**
     * Timestamps of counted background events, oldest first, pruned to the last FG_WINDOW_MS by
     * noteBackground.
     */
    private final Deque<Long> fgLossTimes = new ArrayDeque<Long>();
    /**
     * Time of the last counted background event, used to merge bursts of events into one count.
     */
    private long lastFgEvent;
    /**
     * Edge flag for pollForeground, so staying in the background counts once, not on every poll.
     */
    private boolean wasBackground;
    private Timer guardTimer;
    /**
     * Baseline clipboard sequence; checkClipboard acts only when the sequence differs from this.
     */
    private int lastClipSeq = -1;
    /**
     * Set once by selfDestruct; volatile because guard checks and the teardown may see it from
     * different threads.
     */
    private volatile boolean nuked;

    /**
     * Set from the --accept and --dial flags in applyArgs and read by onCallState and onConnected.
     */
    private boolean autoAnswer, dialAfterConnect;

    public DesktopApp(String[] args) {
        super("SELROVIA");
        this.pendingArgs = args;

        // The window closes through the windowClosing listener below, which runs the ordered
        // shutdown instead of the default close.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setLayout(new BorderLayout());
        getContentPane().setBackground(C_BG);

        // The audio device wrapper is attached before any server or client can be started.
        core.setAudioIO(audioIO);

        installStorageProbe();

        List<String> localIps = ChatCore.localIPv4();
        // Prefills the first local IPv4 address, or the loopback address when none is found.
        ipField.setText(localIps.isEmpty() ? "127.0.0.1" : localIps.get(0));
        portField.setText(String.valueOf(ChatCore.DEFAULT_PORT));

        JPanel top = new JPanel(new GridLayout(3, 1, 0, 6));
        top.setBorder(BorderFactory.createEmptyBorder(10, 12, 6, 12));
        top.setBackground(C_BG);
        JPanel r1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        r1.setBackground(C_BG);
        r1.add(new JLabel("IP/域名"));
        r1.add(ipField);
        r1.add(new JLabel("端口"));
        r1.add(portField);
        r1.add(new JLabel("房间人数"));
        ((JSpinner.DefaultEditor) roomSpinner.getEditor()).getTextField().setColumns(3);
        roomSpinner.setToolTipText("房间总人数（含服务端自己），最小 2，最大 16");
        r1.add(roomSpinner);
        String build = "构建 " + buildStamp() + " · 记录仅存内存（5 分钟）";
        if (!localIps.isEmpty()) build = "本机：" + join(localIps) + " · " + build;
        JLabel buildLabel = new JLabel("（" + build + "）");
        buildLabel.setForeground(C_SYS);
        buildLabel.setFont(buildLabel.getFont().deriveFont(11f));
        r1.add(buildLabel);

        JPanel r2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        r2.setBackground(C_BG);
        r2.add(new JLabel("密码"));
        pwField.setToolTipText("服务端：这就是进房口令；客户端：连别人时填这里");
        r2.add(pwField);
        r2.add(genPwBtn);
        r2.add(copyPwBtn);
        r2.add(clearPwBtn);
        pwInfoLabel.setForeground(C_SYS);
        pwInfoLabel.setFont(pwInfoLabel.getFont().deriveFont(11f));
        r2.add(pwInfoLabel);

        JPanel r3 = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        r3.setBackground(C_BG);
        r3.add(serverBtn);
        r3.add(clientBtn);
        r3.add(stopBtn);
        purgeBtn.setToolTipText("立即清空本机与房间内所有参与者的聊天记录（不可恢复）");
        r3.add(purgeBtn);
        statusLabel.setForeground(C_SYS);
        statusLabel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        // 状态占按钮右边剩下的宽度，太长就截断，不会被 FlowLayout 挤到看不见的第二行
        JPanel r3s = new JPanel(new BorderLayout());
        r3s.setBackground(C_BG);
        r3s.add(r3, BorderLayout.WEST);
        r3s.add(statusLabel, BorderLayout.CENTER);

        top.add(r1);
        top.add(r2);
        top.add(r3s);
        add(top, BorderLayout.NORTH);

        // A vertical BoxLayout stacks chat rows top to bottom in the order addRow appends them.
        chatList.setLayout(new BoxLayout(chatList, BoxLayout.Y_AXIS));
        chatList.setBackground(Color.WHITE);
        chatList.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        chatScroll = new JScrollPane(chatList);
        chatScroll.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 12));
        chatScroll.getVerticalScrollBar().setUnitIncrement(16);
        chatScroll.getViewport().setBackground(Color.WHITE);
        add(chatScroll, BorderLayout.CENTER);

        JPanel bottom = new JPanel(new GridLayout(2, 1, 0, 6));
        bottom.setBorder(BorderFactory.createEmptyBorder(8, 12, 12, 12));
        bottom.setBackground(C_BG);
        JPanel r4 = new JPanel(new BorderLayout(8, 0));
        r4.setBackground(C_BG);
        msgField.setFont(new Font("Microsoft YaHei UI", Font.PLAIN, 13));
        // The message and media controls start disabled; applyCallState enables them once
        // connected and idle.
        msgField.setEnabled(false);
        sendBtn.setEnabled(false);
        sendBtn.setPreferredSize(new Dimension(84, 30));
        r4.add(msgField, BorderLayout.CENTER);
        r4.add(sendBtn, BorderLayout.EAST);

        JPanel r5 = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        r5.setBackground(C_BG);
        imgBtn.setEnabled(false);
        vidBtn.setEnabled(false);
        voiceBtn.setEnabled(false);
        callBtn.setEnabled(false);
        // Hidden until applyCallState sees an incoming ring.
        rejectBtn.setVisible(false);
        r5.add(imgBtn);
        r5.add(vidBtn);
        r5.add(voiceBtn);
        r5.add(callBtn);
        r5.add(rejectBtn);

        bottom.add(r4);
        bottom.add(r5);
        add(bottom, BorderLayout.SOUTH);

        serverBtn.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { startServer(); } });
        clientBtn.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { startClient(); } });
        // After shutting the core, onDisconnected is called directly so the UI resets and the
        // disconnect is logged.
        stopBtn.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { core.shutdown(); onDisconnected("已断开"); } });
        purgeBtn.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { purgeAllRecords(); } });
        sendBtn.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { doSendText(); } });
        msgField.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { doSendText(); } });
        imgBtn.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { pickAndSend(true); } });
        vidBtn.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { pickAndSend(false); } });
        voiceBtn.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { toggleRecord(); } });
        callBtn.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { onCallButton(); } });
        rejectBtn.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { core.callReject(); } });
        // The new password goes to the core at once, and the validity label refreshes right away.
        genPwBtn.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { pwField.setText(ChatCore.randomPassword(ChatCore.RANDOM_PASSWORD_LEN)); applyPasswordToCore(); } });
        clearPwBtn.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { pwField.setText(""); applyPasswordToCore(); } });
        copyPwBtn.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { copyPassword(); } });

        // Refreshes the password validity label once a second, which gives the countdown.
        new Timer(1000, new ActionListener() { public void actionPerformed(ActionEvent e) { updatePasswordInfo(); } }).start();

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Close order: discard any recording without sending, release audio, shut the
                // core, then exit with status 0.
                stopRecording(false);
                audioIO.release();
                core.shutdown();
                dispose();
                System.exit(0);
            }
        });

        stopBtn.setEnabled(false);
        sweeper = new Timer(200, new ActionListener() { public void actionPerformed(ActionEvent e) { sweep(); } });
        sweeper.start();

        setSize(900, 700);
        setMinimumSize(new Dimension(720, 520));
        setLocationRelativeTo(null);

        // Guards are installed after the layout is built, and applyArgs runs last. applyArgs opens
        // the --log writer, so log calls made earlier in the constructor return without writing
        // anything.
        installCaptureGuard();
        installViolationGuard();
        installImeGuard();
        setStatus("未连接");
        applyArgs(args);
    }

    // ===== 屏幕画面防护（WDA） =====
    /**
     * 让 SELROVIA 的窗口从系统截屏 / 录屏中排除。
     * 先同步应用一次，再起定时器每秒对本进程全部窗口重新应用，
     * 并在窗口打开/激活/还原时立即保护。不可用时不影响聊天。
     */
    private void installCaptureGuard() {
        // When the window guard is not ready, no timer or listener is installed and chat works
        // without capture exclusion.
        if (!WinGuard.isReady()) {
            log("GUARD", "WDA 不可用: " + WinGuard.error());
            return;
        }
        // 兜底：每秒对本进程全部顶层窗口再跑一次，抓到消息框 / 文件对话框 / 启动期迟到窗口；前 4 次记录日志。
        final int[] tries = { 0 };
        final Timer tick = new Timer(1000, null);
        tick.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Returns the number of windows processed, which is logged together with the count
                // that passed read-back verification.
                int n = WinGuard.protectAllProcessWindows();
                if (tries[0] < 4) {
                    log("GUARD", "WDA 已应用 " + n + " 个窗口，回读校验通过 "
                            + WinGuard.verifiedWindowCount() + " 个");
                }
                tries[0]++;
            }
        });
        tick.start();
        // 同步首次应用：当前所有本进程窗口立刻标保护
        WinGuard.protectAllProcessWindows();
        // 新建窗口第一时间处理
        addWindowListener(new WindowAdapter() {
            // Reapplied on open, activation and restore so new or restored windows are covered
            // before the next one-second tick.
            public void windowOpened(WindowEvent e) { WinGuard.protectAllProcessWindows(); }
            public void windowActivated(WindowEvent e) { WinGuard.protectAllProcessWindows(); }
            public void windowDeiconified(WindowEvent e) { WinGuard.protectAllProcessWindows(); }
        });
    }

    // ===== 技术监控 / 防作弊 =====
    /** 软件使用违规检测 + 剪贴板轮询，定时器 400ms。 */
    private void installViolationGuard() {
        // 软件使用违规：基于“是否有 SELROVIA 自己的前台窗口”。
        // windowLostFocus 在点开消息框时也会误报，所以对所有 Window 事件只做
        // “稍后再查一次前台”，用 anyOwnWindowFocused() 真值来判定，避免误触。
        addWindowFocusListener(new WindowFocusListener() {
            // Focus gains do nothing; only losses schedule a delayed recheck.
            public void windowGainedFocus(WindowEvent e) { /* ignore */ }
            public void windowLostFocus(WindowEvent e) { scheduleFgCheck(); }
        });
        addWindowListener(new WindowAdapter() {
            public void windowDeactivated(WindowEvent e) { scheduleFgCheck(); }
        });
        addWindowStateListener(new WindowStateListener() {
            public void windowStateChanged(WindowEvent e) {
                // Minimising (the ICONIFIED bit in the new state) counts as leaving the foreground
                // once the recheck confirms it.
                if ((e.getNewState() & Frame.ICONIFIED) != 0) scheduleFgCheck();
            }
        });
        // 剪贴板：轮询 sequence 判断是否有变化。
        lastClipSeq = WinGuard.clipboardSequence();
        // The 400 ms poll runs the foreground check and then the clipboard check on the event
        // thread.
        guardTimer = new Timer(400, new ActionListener() {
            public void actionPerformed(ActionEvent e) { pollForeground(); checkClipboard(); }
        });
        guardTimer.start();
    }

    /** 轮询检查：前台是否有本 SELROVIA 的可见窗口，无 → 视为软件使用违规。 */
    private void pollForeground() {
        if (nuked || !WinGuard.isReady()) return;
        // 合一个判定：非本进程前台 OR 任一自有窗口最小化
        boolean bg = !WinGuard.isForegroundOurs() || WinGuard.anyOwnWindowMinimized();
        // Only the change from foreground to background is counted; returning to the foreground
        // re-arms the edge.
        if (bg && !wasBackground) {
            wasBackground = true;
            noteBackground();
        } else if (!bg) wasBackground = false;
    }

    /** 延迟 ~350ms 再看一次焦点，吸收 dialog/popup 瞬态误报。 */
    private void scheduleFgCheck() {
        if (nuked) return;
        // Each focus event gets its own one-shot timer, so several events can each lead to a
        // check; noteBackground's debounce merges them.
        Timer t = new Timer(FG_SETTLE_MS, null);
        t.setRepeats(false);
        t.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (!anyOwnWindowFocused()) noteBackground();
            }
        });
        t.start();
    }

    /** 任一 SELROVIA 顶层窗口是否当前激活（含 dialog/popup）。 */
    private boolean anyOwnWindowFocused() {
        // Window.getWindows lists this application's windows, including dialogs; a visible active
        // one means the app still has focus.
        for (Window w : Window.getWindows()) {
            if (w != null && w.isVisible() && w.isActive()) return true;
        }
        return false;
    }

    private void noteBackground() {
        if (nuked) return;
        long now = System.currentTimeMillis();
        // Example: events at 0 ms, 300 ms and 900 ms count at 0 and 900 only, because 300 is less
        // than 700 ms after the last counted one.
        if (now - lastFgEvent < 700) return; // 同一次事件簇只计一次
        lastFgEvent = now;
        fgLossTimes.addLast(now);
        long cutoff = now - FG_WINDOW_MS;
        while (!fgLossTimes.isEmpty() && fgLossTimes.peekFirst() < cutoff) fgLossTimes.pollFirst();
        int n = fgLossTimes.size();
        log("GUARD", "切后台 " + n + " 次/10s");
        if (n > FG_LIMIT) selfDestruct("10 秒内切后台/打开其它软件超过 " + FG_LIMIT + " 次");
    }

    private void checkClipboard() {
        if (nuked || !WinGuard.isReady()) return;
        int seq = WinGuard.clipboardSequence();
        // A negative sequence is treated as unreadable and skipped.
        if (seq < 0 || seq == lastClipSeq) return;
        // The baseline advances before the focus check, so a change made while the app is in the
        // background is consumed and cannot trigger later.
        lastClipSeq = seq;
        // 仅当 SELROVIA 当前在前台时才算
        if (!anyOwnWindowFocused()) return;
        // Only the presence of image data counts; new text on the clipboard is ignored.
        boolean hasImage = Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.imageFlavor);
        if (hasImage) {
            // 前台状态下剪贴板出现新图片，视为截屏：自毁。
            selfDestruct("检测到截屏（剪贴板出现新图片）");
        }
    }

    /** 违规时执行的全套清零并退出进程。 */
    private void selfDestruct(String reason) {
        // Runs only once; later triggers return here while teardown is in progress.
        if (nuked) return;
        nuked = true;
        log("SELFDESTRUCT", reason);
        try {
            // The guard and sweeper timers stop first so they cannot fire during teardown.
            if (guardTimer != null) guardTimer.stop();
            if (sweeper != null) sweeper.stop();
        } catch (Throwable ignored) {}
        // 1) 聊天行媒体置空：byte[] 引用断掉，GC 可回收大块内存
        wipeMemory();
        // 2) 停录音 + 释放音频
        try { stopRecording(false); } catch (Throwable ignored) {}
        try { audioIO.release(); } catch (Throwable ignored) {}
        // 3) 关核心
        try { core.shutdown(); } catch (Throwable ignored) {}
        // 4) 关所有窗口
        try {
            for (Window w : Window.getWindows()) if (w != null) w.dispose();
        } catch (Throwable ignored) {}
        // Exits without returning; the status code 71 marks this path apart from the normal close,
        // which exits with 0.
        System.exit(71); // 退出码 71 表示自毁
    }

    /** 清掉聊天气泡的媒体 byte[] 引用与录音缓冲，让 GC 可回收。 */
    private void wipeMemory() {
        try {
            // Unlike dropAllRows, this removes every component in the list, not only ChatRow
            // instances.
            Runnable wipe = new Runnable() { public void run() {
                for (int i = chatList.getComponentCount() - 1; i >= 0; i--) {
                    Component c = chatList.getComponent(i);
                    if (c instanceof ChatRow) ((ChatRow) c).media = null;
                    chatList.remove(i);
                }
                chatList.removeAll();
                chatList.revalidate(); chatList.repaint();
            }};
            // 防护定时器本身就在 EDT 上触发自毁，那里不能 invokeAndWait，直接清
            if (SwingUtilities.isEventDispatchThread()) wipe.run();
            else SwingUtilities.invokeAndWait(wipe);
        } catch (Throwable ignored) {}
        // Under recLock the buffer is reset and nulled, so the mic callback sees null and drops
        // any further audio.
        synchronized (recLock) { if (recBuf != null) { recBuf.reset(); recBuf = null; } }
        fgLossTimes.clear();
    }

    // ===== 输入法检测 =====
    /** SELROVIA 在前台时定期检查输入法，发现违规就自毁。 */
    private void installImeGuard() {
        // 窗口打开时让 IP 框先拿到焦点。
        addWindowListener(new WindowAdapter() {
            // Gives the IP field focus on open, whether or not the input-method check is
            // available.
            public void windowOpened(WindowEvent e) { ipField.requestFocusInWindow(); }
        });
        if (!ImeGuard.ready()) {
            log("IME", "输入法检测不可用: " + ImeGuard.error());
            return;
        }
        Timer t = new Timer(IME_POLL_MS, null);
        // The first check runs 1.5 s after start, then every IME_POLL_MS.
        t.setInitialDelay(1500);
        t.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Nothing is checked while no own window is active.
                if (nuked || !anyOwnWindowFocused()) return; // 只在 SELROVIA 处于前台时检查
                String v = ImeGuard.violation();
                if (v != null) selfDestruct(v);
            }
        });
        t.start();
    }

    private void addNotice(String text) {
        JLabel l = new JLabel(text);
        l.setForeground(C_NOTICE);
        l.setFont(new Font("Microsoft YaHei UI", Font.PLAIN, 12));
        // Notice rows carry kind -1 and no media, are centred without a bubble (alignment -1) and
        // expire after NOTICE_MS instead of the chat retention.
        addRow(new ChatRow(l, -1, null, System.currentTimeMillis() + NOTICE_MS, -1));
    }

    /** 程序文件的修改时间，用作构建标记。 */
    private static String buildStamp() {
        try {
            // Uses the modification time of the file or directory the class was loaded from; any
            // failure falls back to the fixed unknown text.
            URL loc = DesktopApp.class.getProtectionDomain().getCodeSource().getLocation();
            File f = new File(loc.toURI());
            return new SimpleDateFormat("MM-dd HH:mm").format(new Date(f.lastModified()));
        } catch (Throwable t) {
            return "未知";
        }
    }

    /**
     * Joins with " / ", for example ["a","b"] gives "a / b"; an empty list gives "".
     */
    private static String join(List<String> items) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) sb.append(" / ");
            sb.append(items.get(i));
        }
        return sb.toString();
    }

    /**
     * One chat line: deadline is an absolute epoch millisecond for sweep, and media keeps the
     * bytes so sweep and the purge paths can drop the reference.
     */
    private final class ChatRow extends JPanel {
        final long deadline;
        final int kind;
        byte[] media;
        ChatRow(JComponent body, int kind, byte[] media, long deadline, int alignment) {
            // Alignment > 0 is right (own), 0 is left (other side), < 0 is centred; only the first
            // two get a coloured bubble.
            super(new FlowLayout(alignment > 0 ? FlowLayout.RIGHT : (alignment == 0 ? FlowLayout.LEFT : FlowLayout.CENTER), 0, 2));
            setOpaque(false);
            // 每行都左对齐占满宽度，左/中/右由行内的 FlowLayout 决定；BoxLayout 混用对齐会把行推出可视区。
            setAlignmentX(Component.LEFT_ALIGNMENT);
            if (alignment < 0) add(body);
            else {
                JPanel bubble = new JPanel(new BorderLayout());
                bubble.setBackground(alignment > 0 ? C_BUBBLE_MINE : C_BUBBLE_THEIRS);
                bubble.setBorder(BorderFactory.createEmptyBorder(4, 9, 4, 9));
                bubble.add(body, BorderLayout.CENTER);
                add(bubble);
            }
            this.kind = kind;
            this.media = media;
            this.deadline = deadline;
        }
    }

    /**
     * Queued on the event thread so Listener callbacks can add rows from any thread; after adding,
     * the view is scrolled to the bottom.
     */
    private void addRow(final ChatRow row) {
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            chatList.add(row);
            chatList.revalidate(); chatList.repaint();
            JScrollBar v = chatScroll.getVerticalScrollBar();
            v.setValue(v.getMaximum());
        }});
    }

    /** 扫掉已到期条目（EDT）。 */
    private void sweep() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        // Iterates from the end so removals do not shift indices not yet visited; non-ChatRow
        // components are left in place.
        for (int i = chatList.getComponentCount() - 1; i >= 0; i--) {
            Component c = chatList.getComponent(i);
            if (c instanceof ChatRow && now >= ((ChatRow) c).deadline) {
                ((ChatRow) c).media = null; // 释放媒体引用，让 GC 能回收大块 byte[]
                chatList.remove(i);
                changed = true;
            }
        }
        // Revalidates and repaints only when at least one row was removed.
        if (changed) { chatList.revalidate(); chatList.repaint(); }
    }

    private void addText(boolean mine, String text) {
        // htmlBlock escapes the text and wraps it, so message text cannot inject markup into the
        // label.
        JLabel l = new JLabel(htmlBlock(text));
        l.setForeground(mine ? C_MINE : C_THEIRS);
        l.setFont(new Font("Microsoft YaHei UI", Font.PLAIN, 13));
        addRow(new ChatRow(l, -1, null, System.currentTimeMillis() + ttlMs(), mine ? 1 : 0));
    }

    private void addMedia(boolean mine, final int kind, final byte[] data) {
        // Any kind other than voice or image gets the video label.
        String typeWord = kind == ChatCore.F_VOICE ? "语音"
                : (kind == ChatCore.F_IMAGE ? "图片" : "视频");
        JLabel l = new JLabel("<html><u>" + typeWord + "</u></html>");
        l.setForeground(C_LINK);
        l.setFont(new Font("Microsoft YaHei UI", Font.PLAIN, 13));
        l.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        l.setToolTipText("点击播放");
        l.addMouseListener(new MouseAdapter() {
            // The listener holds the same data array as the row, so the click works until the row
            // and its label are removed.
            public void mouseClicked(MouseEvent e) { openMedia(kind, data); }
        });
        addRow(new ChatRow(l, kind, data, System.currentTimeMillis() + ttlMs(),
                mine ? 1 : 0));
    }

    /**
     * The completion callbacks passed to the players do nothing; unknown kinds are ignored.
     */
    private void openMedia(int kind, final byte[] data) {
        if (kind == ChatCore.F_VOICE) {
            if (!audioIO.canPlay()) { setStatus("本机没有可用的扬声器"); return; }
            audioIO.playWav(data, new Runnable() { public void run() {} });
        } else if (kind == ChatCore.F_IMAGE) {
            showImage(data);
        } else if (kind == ChatCore.F_VIDEO) {
            VideoPlayer.play(data, new Runnable() { public void run() {} });
        }
    }

    private void showImage(final byte[] data) {
        BufferedImage img = null;
        try { img = ImageIO.read(new ByteArrayInputStream(data)); }
        catch (Exception ignore) { }
        // ImageIO.read gives null for formats it cannot decode, and read errors are swallowed, so
        // both show the same status.
        if (img == null) { setStatus("这张图片的格式本机看不了"); return; }
        final JFrame f = new JFrame("图片");
        // 按比例缩放到 220×180 与 760×600 之间的显示框内。
        final int boundedW = Math.min(760, Math.max(220, img.getWidth()));
        final int boundedH = Math.min(600, Math.max(180, img.getHeight()));
        double s = Math.min((double) boundedW / img.getWidth(),
                (double) boundedH / img.getHeight());
        int w = Math.max(1, (int) (img.getWidth() * s));
        int h = Math.max(1, (int) (img.getHeight() * s));
        Image scaled = img.getScaledInstance(w, h, Image.SCALE_SMOOTH);
        JLabel l = new JLabel(new ImageIcon(scaled));
        f.getContentPane().setBackground(Color.BLACK);
        f.add(l);
        f.pack();
        f.setLocationRelativeTo(DesktopApp.this);
        f.setVisible(true);
        // 新窗口出现即刻打 WDA
        WinGuard.protectAllProcessWindows();
        // 到达记录保留时长后自动关闭图片窗口
        final Timer closer = new Timer((int) Math.min(Integer.MAX_VALUE, ttlMs()), null);
        closer.setRepeats(false);
        closer.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { f.dispose(); } });
        closer.start();
    }

    private void doSendText() {
        // Text cannot be sent unless the call state is idle.
        if (core.getCallState() != ChatCore.CALL_IDLE) { setStatus("通话中不能发消息"); return; }
        String txt = msgField.getText().trim();
        if (txt.length() == 0) return;
        // The local echo row is added only when the core accepted the message.
        if (core.sendText(txt)) {
            addText(true, txt);
            // 消息内容不落盘：只记长度+哈希。
            log("SEND-TEXT", txt.length() + " " + hash(txt));
            msgField.setText("");
        } else {
            setStatus("发送失败：当前没有连接");
        }
    }

    private void pickAndSend(boolean image) {
        if (core.getCallState() != ChatCore.CALL_IDLE) {
            setStatus("通话中不能发消息"); return;
        }
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle(image ? "选择图片" : "选择视频");
        if (image) {
            fc.setFileFilter(new FileNameExtensionFilter(
                    "图片 (jpg png gif bmp)", "jpg", "jpeg", "png", "gif", "bmp"));
        } else {
            fc.setFileFilter(new FileNameExtensionFilter(
                    "视频 (mp4 mov mkv webm avi)", "mp4", "mov", "mkv", "webm", "avi", "m4v"));
        }
        // A cancelled or closed dialog leaves nothing sent.
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        File f = fc.getSelectedFile();
        byte[] data;
        int kind;
        try {
            long size = f.length();
            // Size is checked before reading. The MB figure uses integer division: 30,000,000
            // bytes shows as 28.
            if (size > ChatCore.MAX_PAYLOAD) {
                setStatus("文件太大（" + (size / (1024 * 1024)) + "MB），上限 24MB");
                return;
            }
            data = readAll(f);
            kind = image ? ChatCore.F_IMAGE : ChatCore.F_VIDEO;
        } catch (Exception e) {
            setStatus("读取失败：" + e.getMessage());
            return;
        }
        // sendMedia can still refuse, for example with no connection, and then nothing is echoed.
        if (core.sendMedia(kind, data)) {
            addMedia(true, kind, data);
            log(image ? "SEND-IMAGE" : "SEND-VIDEO", data.length + " " + hash(data));
        } else {
            setStatus("发送失败（可能太大或未连接）");
        }
    }

    private static byte[] readAll(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        try {
            // The initial capacity is capped at 1 MB; larger files grow the buffer as they are
            // read in 64 KB chunks.
            ByteArrayOutputStream bo = new ByteArrayOutputStream((int) Math.min(f.length(), 1024 * 1024));
            byte[] buf = new byte[65536];
            int r;
            while ((r = in.read(buf)) > 0) bo.write(buf, 0, r);
            return bo.toByteArray();
        } finally { try { in.close(); } catch (Exception ignore) { } }
    }

    // ===== 语音 =====
    private void toggleRecord() {
        // A second click while recording stops and sends.
        if (recBuf != null) { stopRecording(true); return; }
        if (core.getCallState() != ChatCore.CALL_IDLE) {
            setStatus("通话中不能录语音"); return;
        }
        if (!audioIO.canRecord()) {
            setStatus("本机没有可用的麦克风");
            return;
        }
        // A fresh buffer and start time begin the recording; the mic callback appends to this
        // buffer.
        recBuf = new ByteArrayOutputStream(160000);
        recStart = System.currentTimeMillis();
        try {
            audioIO.startMic(new AudioIO.Mic() {
                // Called on the audio thread; recLock keeps it in step with stopRecording and
                // wipeMemory.
                public void onPcm(byte[] buf, int len) {
                    synchronized (recLock) {
                        if (recBuf == null) return;
                        if (System.currentTimeMillis() - recStart > MAX_RECORD_MS) return;
                        recBuf.write(buf, 0, len);
                    }
                }
            });
        } catch (Exception e) {
            // Clearing the buffer on failure keeps the voice button out of recording mode.
            recBuf = null;
            setStatus("麦克风打开失败：" + e.getMessage()); return;
        }
        voiceBtn.setText("停止并发送");
        voiceBtn.setForeground(C_NOTICE);
        setStatus("录音中…再点一次结束");
    }

    private void stopRecording(boolean send) {
        if (recBuf == null) return;
        byte[] pcm;
        synchronized (recLock) {
            // A snapshot is taken and the buffer nulled under the lock, so late mic callbacks drop
            // their data.
            pcm = recBuf.toByteArray();
            recBuf = null;
        }
        audioIO.stopMic();
        voiceBtn.setText("语音");
        voiceBtn.setForeground(null);
        // Discarding, or fewer than 320 bytes of PCM, ends as a cancelled recording without
        // sending.
        if (!send || pcm.length < 320) { setStatus("已取消录音"); return; }
        // The raw PCM gets a WAV header using the core's audio rate, channel count and sample
        // size.
        byte[] wav = Wav.wrap(pcm, ChatCore.AUDIO_RATE, ChatCore.AUDIO_CHANNELS, ChatCore.AUDIO_BITS);
        if (core.sendMedia(ChatCore.F_VOICE, wav)) {
            addMedia(true, ChatCore.F_VOICE, wav);
            log("SEND-VOICE", wav.length + " " + hash(wav));
        } else {
            setStatus("语音发送失败");
        }
    }

    // ===== 通话按钮 =====
    private void onCallButton() {
        // One button does different things by state: idle dials, an incoming ring answers, an
        // outgoing ring cancels by reject, and any other state hangs up.
        int s = core.getCallState();
        if (s == ChatCore.CALL_IDLE) {
            if (!core.callRequest()) setStatus("当前无法发起通话");
        } else if (s == ChatCore.CALL_RING_IN) {
            core.callAccept();
        } else if (s == ChatCore.CALL_RING_OUT) {
            core.callReject();
        } else {
            core.callEnd();
        }
    }

    /**
     * Must run on the event thread; the callers reach it through invokeLater. The default branch
     * covers idle and any unknown state.
     */
    private void applyCallState(int s) {
        switch (s) {
            case ChatCore.CALL_RING_OUT:
                callBtn.setText("取消呼叫");
                rejectBtn.setVisible(false);
                setStatus("正在呼叫…");
                break;
            case ChatCore.CALL_RING_IN:
                callBtn.setText("接听");
                rejectBtn.setVisible(true);
                setStatus("对方来电");
                break;
            case ChatCore.CALL_ACTIVE:
                callBtn.setText("挂断");
                rejectBtn.setVisible(false);
                setStatus("通话中");
                break;
            default:
                callBtn.setText("通话");
                rejectBtn.setVisible(false);
                callBtn.setEnabled(core.isConnected());
                setStatus(core.isConnected() ? "已连接" : "未连接");
                break;
        }
        // Text, media and voice controls are enabled only when connected and idle; the call button
        // only needs a connection.
        boolean enabled = s == ChatCore.CALL_IDLE && core.isConnected();
        msgField.setEnabled(enabled);
        sendBtn.setEnabled(enabled);
        imgBtn.setEnabled(enabled);
        vidBtn.setEnabled(enabled);
        voiceBtn.setEnabled(enabled);
        callBtn.setEnabled(core.isConnected());
        revalidate(); // 底栏按钮显隐要重新布局，否则整行残留/错位
    }

    // ===== 服务端 / 客户端 =====
    private void startServer() {
        // readPort has already set an error status when it returns -1.
        int port = readPort();
        if (port <= 0) return;
        // The room size and password reach the core before it starts listening.
        applyRoomAndPassword();
        setUiRunning(true);
        setStatus("监听中…");
        core.startServer(port);
    }

    private void startClient() {
        // 地址里写了 ip:port 就直接拆开用，免得把端口误拼进主机名。
        String[] hp = splitHostPort(ipField.getText());
        String host = hp[0];
        if (host.length() == 0) { setStatus("请先填写对方 IP/域名"); return; }
        if (hp[1] != null) { ipField.setText(host); portField.setText(hp[1]); }
        int port = readPort();
        if (port <= 0) return;
        // A client only sends its password; the room size is a server setting.
        applyPasswordToCore();
        setUiRunning(true);
        setStatus("连接中…");
        core.connect(host, port);
    }

    /** 把 "host:port" 拆成 {host, port}；没有端口段则 port 置 null。仅在只有一个冒号且末尾是 1-5 位数字时才算端口，不误伤 IPv6。 */
    static String[] splitHostPort(String in) {
        String s = in == null ? "" : in.trim();
        int colon = s.indexOf(':');
        if (colon > 0 && colon == s.lastIndexOf(':')) {
            String p = s.substring(colon + 1).trim();
            if (allDigits(p)) return new String[] { s.substring(0, colon).trim(), p };
        }
        return new String[] { s, null };
    }

    private static boolean allDigits(String p) {
        // Accepts only 1 to 5 digits; range checks are left to readPort.
        if (p.length() == 0 || p.length() > 5) return false;
        for (int i = 0; i < p.length(); i++) if (!Character.isDigit(p.charAt(i))) return false;
        return true;
    }

    private int readPort() {
        String p = portField.getText().trim();
        // An empty port field falls back to the default port.
        if (p.length() == 0) p = String.valueOf(ChatCore.DEFAULT_PORT);
        try {
            int v = Integer.parseInt(p);
            // Out-of-range values go through the same error path as non-numbers. Example: "70000"
            // sets the invalid-port status and returns -1.
            if (v < 1 || v > 65535) throw new NumberFormatException();
            return v;
        } catch (Exception e) {
            setStatus("端口不合法：" + p);
            return -1;
        }
    }

    private void applyRoomAndPassword() {
        Object rv = roomSpinner.getValue();
        // A non-number spinner value falls back to the default room size.
        int size = (rv instanceof Number) ? ((Number) rv).intValue() : ChatCore.DEFAULT_ROOM_SIZE;
        core.setRoomSize(size);
        applyPasswordToCore();
    }

    private void applyPasswordToCore() {
        core.setPassword(pwField.getText());
        updatePasswordInfo();
    }

    private void updatePasswordInfo() {
        String text;
        if (!core.isPasswordRequired()) text = "不需要密码";
        else if (core.isPasswordActive()) {
            // Rounds up to whole seconds: 1500 ms shows 2, 1 ms shows 1, 0 shows 0.
            long s = (core.getPasswordRemainingMs() + 999) / 1000;
            text = "密码有效期：" + s + " 秒";
        } else text = "密码已作废";
        // The label is set only when the text changes, so the one-second timer does not reset it
        // needlessly.
        if (!text.equals(pwInfoLabel.getText())) pwInfoLabel.setText(text);
    }

    private void copyPassword() {
        String p = pwField.getText();
        // With an empty field the clipboard is left as it is.
        if (p == null || p.length() == 0) return;
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(p), null);
        } catch (Throwable ignore) { }
    }

    /**
     * The connect buttons and address fields are locked while a session runs; Stop is the only way
     * back.
     */
    private void setUiRunning(boolean r) {
        serverBtn.setEnabled(!r);
        clientBtn.setEnabled(!r);
        stopBtn.setEnabled(r);
        ipField.setEnabled(!r);
        portField.setEnabled(!r);
    }

    private void setStatus(final String s) {
        // Queued on the event thread so any thread may call it; the colour returns to the system
        // grey each time.
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            statusLabel.setText(s);
            statusLabel.setForeground(C_SYS);
        }});
    }

    private void applyArgs(String[] args) {
        if (args == null || args.length == 0) return;
        // The loop stops one short of the end so each flag has a following value; a flag in the
        // last position is not read here.
        for (int i = 0; i < args.length - 1; i++) {
            if ("--log".equalsIgnoreCase(args[i])) {
                try {
                    File logFile = new File(args[i + 1]);
                    // 日志文件本身也必须符合落盘策略
                    StoragePolicy.requireAllowed(logFile);
                    // Opened in append mode with autoflush, so each println reaches the file at
                    // once.
                    logWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8"), true);
                    log("START", ChatCore.APP + "/" + ChatCore.VER + " build " + buildStamp()); // 不写系统用户/机器名/HOME 等指纹
                } catch (Exception ignore) {

                }
            } else if ("--room".equalsIgnoreCase(args[i])) {
                // A non-integer room value is ignored and the spinner keeps its default.
                try { roomSpinner.setValue(Integer.valueOf(args[i + 1].trim())); } catch (Exception ignore) {}
            } else if ("--password".equalsIgnoreCase(args[i])) {
                pwField.setText(args[i + 1]);
            }
        }
        // The mode is always the first argument; other flags may appear anywhere.
        String mode = args[0];

        // These flags are matched anywhere in the arguments, without a value.
        autoAnswer = has(args, "--accept");
        dialAfterConnect = has(args, "--dial");
        try {
            if ("--server".equalsIgnoreCase(mode)) {
                // The optional port after --server is used only if it does not look like another
                // flag.
                if (args.length > 1 && !args[1].startsWith("--")) portField.setText(args[1].trim());
                startServer();
            } else if ("--client".equalsIgnoreCase(mode) && args.length > 1) {
                // 支持 --client ip:port 与 --client ip port 两种写法
                String[] hp = splitHostPort(args[1]);
                ipField.setText(hp[0]);
                if (hp[1] != null) portField.setText(hp[1]);
                // A separate third argument overrides any port taken from "host:port".
                if (args.length > 2 && !args[2].startsWith("--")) portField.setText(args[2].trim());
                startClient();
            }
        } catch (Exception ignore) {}
    }

    private static boolean has(String[] a, String flag) {
        for (String s : a) if (flag.equalsIgnoreCase(s)) return true;
        return false;
    }

    private void log(String tag, String value) {
        // Without a --log file, every log call does nothing.
        if (logWriter == null) return;
        logWriter.println(tag + "\t" + value);
    }

    /**
     * The UTF-8 text is hashed with SHA-256 and only the hex prefix is kept; any failure gives
     * "?".
     */
    private static String hash(String s) {
        try { return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"))); }
        catch (Exception e) { return "?"; }
    }

    private static String hash(byte[] d) {
        try { return hex(MessageDigest.getInstance("SHA-256").digest(d)); }
        catch (Exception e) { return "?"; }
    }

    private static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder();
        // Only the first 8 digest bytes are formatted, giving 16 lowercase hex characters.
        for (int i = 0; i < 8; i++) sb.append(String.format("%02x", d[i]));
        return sb.toString();
    }

    // ===== Listener（可能在非 EDT 线程回调） =====
    @Override public void onSystem(String text) {
        // System messages go to the log and the status line only, not into the chat list.
        log("SYS", text);
        setStatus(text);
    }
    @Override public void onText(boolean mine, String text) {
        // 消息原文不进日志：只留长度+哈希。
        log("RECV-TEXT", text.length() + " " + hash(text));
        // addText queues the row on the event thread, so this callback may run on any thread.
        addText(mine, text);
    }
    @Override public void onMedia(boolean mine, int kind, byte[] data) {
        // The log tag follows the same kind mapping as addMedia: anything other than voice or
        // image is logged as video.
        log(kind == ChatCore.F_VOICE ? "RECV-VOICE"
                : (kind == ChatCore.F_IMAGE ? "RECV-IMAGE" : "RECV-VIDEO"),
                data.length + " " + hash(data));
        addMedia(mine, kind, data);
    }
    @Override public void onNotice(String text) {
        log("NOTICE", text);
        addNotice(text);
    }
    @Override public void onConnected(final boolean isServer) {
        log("CONNECTED", isServer ? "server" : "client");
        // UI state is set on the event thread; the call state is read again there so the buttons
        // match the core.
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            setUiRunning(true);
            applyCallState(core.getCallState());
            setStatus(isServer ? "已连接（服务端）" : "已连接（客户端）");
            if (autoAnswer) { /* 来电到达后自动接听，见 onCallState */ }
        }});
        // For --dial, the call request is sent from a new thread after a 600 ms pause, outside the
        // event thread.
        if (dialAfterConnect) {
            // 连接后稍等片刻再发起呼叫（--dial）
            new Thread(new Runnable() { public void run() {
                try { Thread.sleep(600); } catch (InterruptedException ignored) {}
                core.callRequest();
            }}).start();
        }
    }
    @Override public void onDisconnected(String reason) {
        log("DISCONNECTED", reason);
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            setUiRunning(false);
            // A recording in progress is discarded, not sent, when the connection drops.
            stopRecording(false);
            applyCallState(ChatCore.CALL_IDLE);
            setStatus("未连接：" + reason);
        }});
    }
    @Override public void onE2eReady(boolean ready) {
        log("E2E", ready ? "ready" : "pending");
        // Only the ready state changes the status line; pending is just logged.
        if (ready) setStatus("端到端加密已就绪");
    }
    @Override public void onPurge() {
        // 清空指令来自对端：本机清空所有聊天行。
        log("PURGE", "remote");
        // Only local rows are removed here, with no purge sent back to the room.
        dropAllRows();
        setStatus("聊天记录已被清空");
    }
    @Override public void onCallState(final int state) {
        log("CALL", String.valueOf(state));
        SwingUtilities.invokeLater(new Runnable() { public void run() {
            applyCallState(state);
            // --accept：来电时自动接听
            if (state == ChatCore.CALL_RING_IN && autoAnswer) core.callAccept();
        }});
    }

    private static String htmlBlock(String text) {
        return "<html><body style='width:600px'>"
                + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>")
                + "</body></html>";
    }

    public static void main(final String[] args) {
        // Uses the platform look and feel when available; on failure the Swing default stays.
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); }
        catch (Exception ignore) {}
        // The window is built and shown on the event thread, as Swing requires.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() { new DesktopApp(args).setVisible(true); }
        });
    }
}
