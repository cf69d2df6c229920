/*
 * Every method in this abstract class has an empty body, so none of them has any effect unless a
 * subclass overrides it. A subclass therefore overrides only the methods it cares about and
 * inherits silent no-ops for the rest.
 */
package com.google.android.gms.internal;

import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;

/**
 * Methods take a status code, string ids, a k value, or a combination of these, and all of them
 * ignore their arguments.
 */
public abstract class bi extends bl.a {
	public void a(int statusCode, String id) {
	}

	public void b(k data) {
	}

	public void onAchievementUpdated(int statusCode, String achievementId) {
	}

	public void c(k data) {
	}

	public void a(k data, k extraData) {
	}

	public void d(k data) {
	}

	public void e(k data) {
	}

	public void f(k data) {
	}

	public void g(k data) {
	}

	public void h(k data) {
	}

	public void i(k data) {
	}

	public void j(k data) {
	}

	public void k(k data) {
	}

	public void l(k data) {
	}

	public void x(int statusCode) {
	}

	public void m(k data) {
	}

	public void y(int statusCode) {
	}

	public void n(k data) {
	}

	public void o(k data) {
	}

	public void onLeftRoom(int statusCode, String roomId) {
	}

	public void p(k data) {
	}

	public void q(k data) {
	}

	public void r(k data) {
	}

	public void s(k data) {
	}

	public void t(k data) {
	}

	public void a(k data, String[] ids) {
	}

	public void b(k data, String[] ids) {
	}

	public void c(k data, String[] ids) {
	}

	public void d(k data, String[] ids) {
	}

	public void e(k data, String[] ids) {
	}

	public void f(k data, String[] ids) {
	}

	/**
	 * Even this method, which receives a RealTimeMessage, does nothing with it unless overridden.
	 */
	public void onRealTimeMessageReceived(RealTimeMessage realTimeMessage) {
	}

	public void a(int statusCode, int value, String id) {
	}

	public void onSignOutComplete() {
	}

	public void a(int statusCode, String id, boolean flag) {
	}

	public void u(k data) {
	}

	public void v(k data) {
	}

	public void z(int statusCode) {
	}

	public void w(k data) {
	}

	public void A(int statusCode) {
	}

}
