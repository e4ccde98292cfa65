/*
 * Windows API 替身（psapi）：列出本进程已加载的共享库（dl_iterate_phdr）。
 * 模块句柄是该库的程序头地址；主程序没有名字时取 /proc/self/exe 的文件名。供 ImeGuard 使用。
 */
#define _GNU_SOURCE
#include <link.h>
#include <stdint.h>
#include <string.h>
#include <unistd.h>

typedef struct { void **mods; unsigned cap, count; const void *want; char name[4096]; } walk_t;

static int visit(struct dl_phdr_info *info, size_t size, void *data) {
    (void) size;
    walk_t *w = data;
    if (w->want) {
        if ((const void *) info->dlpi_phdr != w->want) return 0;
        strncpy(w->name, info->dlpi_name ? info->dlpi_name : "", sizeof w->name - 1);
        return 1;
    }
    if (w->count < w->cap) w->mods[w->count] = (void *) info->dlpi_phdr;
    w->count++;
    return 0;
}

int EnumProcessModules(void *process, void **mods, uint32_t cb, uint32_t *needed) {
    (void) process;
    walk_t w = { mods, cb / sizeof(void *), 0, NULL, "" };
    dl_iterate_phdr(visit, &w);
    if (needed) *needed = w.count * sizeof(void *);
    return 1;
}

uint32_t GetModuleBaseNameW(void *process, void *module, uint16_t *buf, uint32_t size) {
    (void) process;
    walk_t w = { NULL, 0, 0, module, "" };
    if (!module || !buf || size == 0 || !dl_iterate_phdr(visit, &w)) return 0;
    if (w.name[0] == 0) {
        ssize_t n = readlink("/proc/self/exe", w.name, sizeof w.name - 1);
        w.name[n > 0 ? n : 0] = 0;
    }
    const char *base = strrchr(w.name, '/');
    base = base ? base + 1 : w.name;
    uint32_t n = 0;
    while (base[n] && n + 1 < size) { buf[n] = (unsigned char) base[n]; n++; }
    buf[n] = 0;
    return n;
}
