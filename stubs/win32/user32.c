/*
 * Windows API 替身（user32）：这台机器没有 Windows，这里只实现 WinGuard / ImeGuard 绑定的函数，
 * 在本程序所在的 X11 显示上做对应的事。窗口句柄就是 X 窗口号（根窗口的子窗口即顶层窗口）。
 * 显示亲和性只存成窗口属性 _WIN32_DISPLAY_AFFINITY（xprop 可见）；真正从截屏中排除是合成器的事，不重做。
 */
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <xcb/xcb.h>

typedef int BOOL;
typedef uint32_t DWORD;
typedef void *HWND;
typedef intptr_t LPARAM;
typedef BOOL (*WNDENUMPROC)(HWND, LPARAM);

static xcb_connection_t *conn;
static xcb_window_t root;
static pthread_once_t once = PTHREAD_ONCE_INIT;
static pthread_mutex_t clip_lock = PTHREAD_MUTEX_INITIALIZER;

static void open_display(void) {
    int screen = 0;
    xcb_connection_t *c = xcb_connect(NULL, &screen);
    if (xcb_connection_has_error(c)) { xcb_disconnect(c); return; }
    xcb_screen_iterator_t it = xcb_setup_roots_iterator(xcb_get_setup(c));
    for (int i = 0; i < screen; i++) xcb_screen_next(&it);
    root = it.data->root;
    conn = c;
}

static int ready(void) { pthread_once(&once, open_display); return conn != NULL; }

static xcb_atom_t atom(const char *name) {
    xcb_intern_atom_reply_t *r = xcb_intern_atom_reply(conn, xcb_intern_atom(conn, 0, strlen(name), name), NULL);
    xcb_atom_t a = r ? r->atom : XCB_ATOM_NONE;
    free(r);
    return a;
}

/* 读 32 位属性的第一个值；窗口不存在时返回 -1，没有该属性返回 0，读到返回 1。 */
static int prop32(xcb_window_t w, xcb_atom_t prop, xcb_atom_t type, uint32_t *out) {
    xcb_get_property_reply_t *r = xcb_get_property_reply(conn,
            xcb_get_property(conn, 0, w, prop, type, 0, 1), NULL);
    if (!r) return -1;
    int ok = r->format == 32 && xcb_get_property_value_length(r) >= 4;
    if (ok) *out = *(uint32_t *) xcb_get_property_value(r);
    free(r);
    return ok;
}

static xcb_query_tree_reply_t *tree(xcb_window_t w) {
    return xcb_query_tree_reply(conn, xcb_query_tree(conn, w), NULL);
}

BOOL EnumWindows(WNDENUMPROC proc, LPARAM lparam) {
    if (!ready()) return 0;
    xcb_query_tree_reply_t *t = tree(root);
    if (!t) return 0;
    xcb_window_t *kids = xcb_query_tree_children(t);
    int n = xcb_query_tree_children_length(t);
    for (int i = 0; i < n; i++) if (!proc((HWND) (uintptr_t) kids[i], lparam)) break;
    free(t);
    return 1;
}

/* 进程号取自窗口的 _NET_WM_PID，没有就看 WM_CLIENT_LEADER 窗口；线程号用进程号代替。 */
DWORD GetWindowThreadProcessId(HWND hwnd, DWORD *pid) {
    uint32_t p = 0, leader = 0;
    if (ready()) {
        xcb_window_t w = (xcb_window_t) (uintptr_t) hwnd;
        xcb_atom_t netPid = atom("_NET_WM_PID");
        if (prop32(w, netPid, XCB_ATOM_CARDINAL, &p) != 1
                && prop32(w, atom("WM_CLIENT_LEADER"), XCB_ATOM_WINDOW, &leader) == 1)
            prop32(leader, netPid, XCB_ATOM_CARDINAL, &p);
    }
    if (pid) *pid = p;
    return p;
}

/* 前台窗口：持有 X 输入焦点的窗口所在的顶层窗口（AWT 把焦点给子代理窗口，所以往上走）。 */
HWND GetForegroundWindow(void) {
    if (!ready()) return NULL;
    xcb_get_input_focus_reply_t *f = xcb_get_input_focus_reply(conn, xcb_get_input_focus(conn), NULL);
    xcb_window_t w = f ? f->focus : XCB_NONE;
    free(f);
    while (w != XCB_NONE && w != XCB_INPUT_FOCUS_POINTER_ROOT && w != root) {
        xcb_query_tree_reply_t *t = tree(w);
        if (!t) return NULL;
        xcb_window_t parent = t->parent;
        free(t);
        if (parent == root) return (HWND) (uintptr_t) w;
        w = parent;
    }
    return NULL;
}

BOOL IsIconic(HWND hwnd) {
    if (!ready()) return 0;
    xcb_atom_t wmState = atom("WM_STATE");
    uint32_t state = 0;
    return prop32((xcb_window_t) (uintptr_t) hwnd, wmState, wmState, &state) == 1 && state == 3;
}

BOOL SetWindowDisplayAffinity(HWND hwnd, DWORD affinity) {
    if (!ready()) return 0;
    xcb_generic_error_t *e = xcb_request_check(conn, xcb_change_property_checked(conn, XCB_PROP_MODE_REPLACE,
            (xcb_window_t) (uintptr_t) hwnd, atom("_WIN32_DISPLAY_AFFINITY"), XCB_ATOM_CARDINAL, 32, 1, &affinity));
    free(e);
    return e == NULL;
}

BOOL GetWindowDisplayAffinity(HWND hwnd, DWORD *affinity) {
    uint32_t v = 0;
    if (!ready() || !affinity) return 0;
    if (prop32((xcb_window_t) (uintptr_t) hwnd, atom("_WIN32_DISPLAY_AFFINITY"), XCB_ATOM_CARDINAL, &v) < 0) return 0;
    *affinity = v;
    return 1;
}

/* 按标题找顶层窗口（类名不看）；标题比较 _NET_WM_NAME，没有就比 WM_NAME。 */
HWND FindWindowW(const uint16_t *cls, const uint16_t *title) {
    (void) cls;
    if (!ready() || !title) return NULL;
    char want[1024];
    size_t n = 0;
    for (const uint16_t *p = title; *p && n + 4 < sizeof want; p++) {
        uint32_t c = *p;
        if (c >= 0xD800 && c < 0xDC00 && p[1] >= 0xDC00 && p[1] < 0xE000) { c = 0x10000 + ((c - 0xD800) << 10) + (p[1] - 0xDC00); p++; }
        if (c < 0x80) want[n++] = c;
        else if (c < 0x800) { want[n++] = 0xC0 | c >> 6; want[n++] = 0x80 | (c & 0x3F); }
        else if (c < 0x10000) { want[n++] = 0xE0 | c >> 12; want[n++] = 0x80 | ((c >> 6) & 0x3F); want[n++] = 0x80 | (c & 0x3F); }
        else { want[n++] = 0xF0 | c >> 18; want[n++] = 0x80 | ((c >> 12) & 0x3F); want[n++] = 0x80 | ((c >> 6) & 0x3F); want[n++] = 0x80 | (c & 0x3F); }
    }
    xcb_query_tree_reply_t *t = tree(root);
    if (!t) return NULL;
    xcb_window_t *kids = xcb_query_tree_children(t), found = XCB_NONE;
    xcb_atom_t names[2] = { atom("_NET_WM_NAME"), XCB_ATOM_WM_NAME };
    for (int i = 0; i < xcb_query_tree_children_length(t) && found == XCB_NONE; i++) {
        for (int k = 0; k < 2 && found == XCB_NONE; k++) {
            xcb_get_property_reply_t *r = xcb_get_property_reply(conn,
                    xcb_get_property(conn, 0, kids[i], names[k], XCB_GET_PROPERTY_TYPE_ANY, 0, 256), NULL);
            if (r && r->format == 8 && xcb_get_property_value_length(r) > 0) {
                if ((size_t) xcb_get_property_value_length(r) == n
                        && memcmp(xcb_get_property_value(r), want, n) == 0) found = kids[i];
                k = 2;
            }
            free(r);
        }
    }
    free(t);
    return (HWND) (uintptr_t) found;
}

/* 剪贴板序号：每看到一次 CLIPBOARD 选区的属主换人就加一。 */
DWORD GetClipboardSequenceNumber(void) {
    static xcb_window_t lastOwner;
    static DWORD seq;
    if (!ready()) return 0;
    xcb_get_selection_owner_reply_t *r = xcb_get_selection_owner_reply(conn,
            xcb_get_selection_owner(conn, atom("CLIPBOARD")), NULL);
    xcb_window_t owner = r ? r->owner : XCB_NONE;
    free(r);
    pthread_mutex_lock(&clip_lock);
    if (owner != lastOwner) { lastOwner = owner; seq++; }
    DWORD out = seq;
    pthread_mutex_unlock(&clip_lock);
    return out;
}

/* 键盘布局句柄：X 上没有 HKL，统一给中文（简体）布局 0x0804。 */
void *GetKeyboardLayout(DWORD thread) {
    (void) thread;
    return (void *) (uintptr_t) 0x08040804;
}
