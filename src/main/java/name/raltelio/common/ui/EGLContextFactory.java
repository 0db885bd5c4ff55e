/*
 * Contract for making and releasing the EGL rendering context tied to a chosen config.
 */
package name.raltelio.common.ui;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * An interface for customizing the eglCreateContext and eglDestroyContext calls.
 */
interface EGLContextFactory {
	EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig);

	/**
	 * Should release the context returned by createContext.
	 */
	void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context);
}
