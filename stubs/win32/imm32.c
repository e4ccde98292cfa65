/*
 * Windows API 替身（imm32）：输入法的文件名和描述都取自 XMODIFIERS 里 @im= 后面的 X 输入法名；
 * 没设就什么也不给（返回 0）。供 ImeGuard 使用。
 */
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

static unsigned im_name(uint16_t *buf, unsigned len) {
    const char *m = getenv("XMODIFIERS");
    const char *p = m ? strstr(m, "@im=") : NULL;
    if (!p || !buf || len == 0) return 0;
    p += 4;
    unsigned n = 0;
    while (p[n] && p[n] != '@' && n + 1 < len) { buf[n] = (unsigned char) p[n]; n++; }
    buf[n] = 0;
    return n;
}

unsigned ImmGetIMEFileNameW(void *hkl, uint16_t *buf, unsigned len) { (void) hkl; return im_name(buf, len); }

unsigned ImmGetDescriptionW(void *hkl, uint16_t *buf, unsigned len) { (void) hkl; return im_name(buf, len); }
