/* placeholder, replaced below */
#include "quaroro_jni.h"
void qj_sip_service(void) {}
