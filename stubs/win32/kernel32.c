/*
 * Windows API 替身（kernel32）：只有 ImeGuard / WinDriveProbe 绑定的函数。
 * 这台机器没有盘符，盘符相关调用一律按“盘不存在”回答。
 */
#include <stdint.h>

#define INVALID_HANDLE_VALUE ((void *) (intptr_t) -1)

void *GetCurrentProcess(void) { return INVALID_HANDLE_VALUE; }

/* DRIVE_NO_ROOT_DIR */
unsigned GetDriveTypeW(const uint16_t *root) { (void) root; return 1; }

void *CreateFileW(const uint16_t *name, uint32_t access, uint32_t share, void *security,
                  uint32_t disposition, uint32_t flags, void *tmpl) {
    (void) name; (void) access; (void) share; (void) security; (void) disposition; (void) flags; (void) tmpl;
    return INVALID_HANDLE_VALUE;
}

int DeviceIoControl(void *h, uint32_t code, void *in, uint32_t inSize, void *out, uint32_t outSize,
                    uint32_t *returned, void *overlapped) {
    (void) h; (void) code; (void) in; (void) inSize; (void) out; (void) outSize; (void) overlapped;
    if (returned) *returned = 0;
    return 0;
}

int CloseHandle(void *h) { (void) h; return 0; }
