/*
 * Defines the Binder contract for a receiver service: get and set pairs for settings and playback
 * state, plus callback registration, surface attachment and seeking. AirReceiverStub is the
 * service-side base class. Its onTransact checks the interface descriptor, maps transaction codes
 * 1 to 45 to the abstract methods, reads arguments from the request parcel and writes results to
 * the reply. A subclass supplies the methods, and any caller must use the same codes and write
 * arguments in the same order. Booleans travel as ints, and the nullable Surface is preceded by an
 * int presence flag.
 */
package com.velderex.receiver.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.Surface;

/**
 * Binder интерфейс сервиса AirReceiverAPI
 */
public interface AirReceiverAPI extends IInterface {

	/**
	 * Attaching itself under the descriptor lets an in-process queryLocalInterface return this
	 * object directly, with no parcel round trip.
	 */
	abstract class AirReceiverStub extends Binder implements AirReceiverAPI {
		public AirReceiverStub() {
			this.attachInterface(this, "com.velderex.receiver.app.AirReceiverAPI");
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Only application call codes carry the descriptor token at the start of the parcel;
			// enforceInterface consumes it and throws SecurityException on a mismatch, so it must
			// run before any argument is read. System codes outside this range skip the check.
			if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
				data.enforceInterface("com.velderex.receiver.app.AirReceiverAPI");
			}
			// Answers the descriptor query that getInterfaceDescriptor sends, without reaching the
			// switch.
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString("com.velderex.receiver.app.AirReceiverAPI");
				return true;
			}
			// Every case follows one pattern: read the arguments in declaration order, call the
			// method, write the no-exception header, then write the result if there is one. An
			// exception thrown by the implementation is not caught here and propagates out of
			// onTransact.
			switch (code) {
				case 1: // setPasscode
				{
					// readString can yield null, and the value is passed to the implementation
					// unchanged.
					final String _arg0 = data.readString();
					setPasscode(_arg0);
					// The no-exception header must come before any result, because the caller's
					// proxy reads the exception status first and only then the value.
					reply.writeNoException();
					return true;
				}
				case 2: // getPasscode
				{
					String _result = getPasscode();
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
				case 3: // setAirPlayEnabled
				{
					// Booleans arrive as ints and any nonzero value counts as true; for example, 2
					// becomes true.
					boolean _arg0 = data.readInt() != 0;
					setAirPlayEnabled(_arg0);
					reply.writeNoException();
					return true;
				}
				case 4: // isAirPlayEnabled
				{
					boolean _result = isAirPlayEnabled();
					reply.writeNoException();
					// The reply encodes the boolean as exactly 1 or 0.
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case 5: // setPassword
				{
					final String _arg0 = data.readString();
					setPassword(_arg0);
					reply.writeNoException();
					return true;
				}
				case 6: // getPassword
				{
					String _result = getPassword();
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
				case 7: // setPhotoEnabled
				{
					boolean _arg0 = data.readInt() != 0;
					setPhotoEnabled(_arg0);
					reply.writeNoException();
					return true;
				}
				case 8: // isPhotoEnabled
				{
					boolean _result = isPhotoEnabled();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case 9: // setDeviceName
				{
					final String _arg0 = data.readString();
					setDeviceName(_arg0);
					reply.writeNoException();
					return true;
				}
				case 10: // getDeviceName
				{
					String _result = getDeviceName();
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
				case 11: // setVideoEnabled
				{
					boolean _arg0 = data.readInt() != 0;
					setVideoEnabled(_arg0);
					reply.writeNoException();
					return true;
				}
				case 12: // isVideoEnabled
				{
					boolean _result = isVideoEnabled();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case 13: // setLanguage
				{
					final String _arg0 = data.readString();
					setLanguage(_arg0);
					reply.writeNoException();
					return true;
				}
				case 14: // getLanguage
				{
					String _result = getLanguage();
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
				case 15: // setMirrorEnabled
				{
					boolean _arg0 = data.readInt() != 0;
					setMirrorEnabled(_arg0);
					reply.writeNoException();
					return true;
				}
				case 16: // isMirrorEnabled
				{
					boolean _result = isMirrorEnabled();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case 17: // setTitle
				{
					final String _arg0 = data.readString();
					setTitle(_arg0);
					reply.writeNoException();
					return true;
				}
				case 18: // getTitle
				{
					String _result = getTitle();
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
				case 19: // isReady
				{
					boolean _result = isReady();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case 20: // setCaptureEnabled
				{
					boolean _arg0 = data.readInt() != 0;
					setCaptureEnabled(_arg0);
					reply.writeNoException();
					return true;
				}
				case 21: // isCaptureEnabled
				{
					boolean _result = isCaptureEnabled();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case 22: // isPlayingNow
				{
					boolean _result = isPlayingNow();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case 23: // setVolume
				{
					// The int is passed on as received; no range is checked at this layer.
					int _arg0 = data.readInt();
					setVolume(_arg0);
					reply.writeNoException();
					return true;
				}
				case 24: // getVolume
				{
					int _result = getVolume();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case 25: // setRotation
				{
					int _arg0 = data.readInt();
					setRotation(_arg0);
					reply.writeNoException();
					return true;
				}
				case 26: // getRotation
				{
					int _result = getRotation();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case 27: // setVideoMode
				{
					int _arg0 = data.readInt();
					setVideoMode(_arg0);
					reply.writeNoException();
					return true;
				}
				case 28: // getVideoMode
				{
					int _result = getVideoMode();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case 29: // setRepeat
				{
					boolean _arg0 = data.readInt() != 0;
					setRepeat(_arg0);
					reply.writeNoException();
					return true;
				}
				case 30: // isRepeat
				{
					boolean _result = isRepeat();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case 31: // setSecure
				{
					boolean _arg0 = data.readInt() != 0;
					setSecure(_arg0);
					reply.writeNoException();
					return true;
				}
				case 32: // isSecure
				{
					boolean _result = isSecure();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case 33: // setUrl
				{
					final String _arg0 = data.readString();
					setUrl(_arg0);
					reply.writeNoException();
					return true;
				}
				case 34: // getUrl
				{
					String _result = getUrl();
					reply.writeNoException();
					reply.writeString(_result);
					return true;
				}
				case 35: // setSpeed
				{
					int _arg0 = data.readInt();
					setSpeed(_arg0);
					reply.writeNoException();
					return true;
				}
				case 36: // getSpeed
				{
					int _result = getSpeed();
					reply.writeNoException();
					reply.writeInt(_result);
					return true;
				}
				case 37: // setAutoplay
				{
					boolean _arg0 = data.readInt() != 0;
					setAutoplay(_arg0);
					reply.writeNoException();
					return true;
				}
				case 38: // isAutoplay
				{
					boolean _result = isAutoplay();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case 39: // setAudioMuted
				{
					boolean _arg0 = data.readInt() != 0;
					setAudioMuted(_arg0);
					reply.writeNoException();
					return true;
				}
				case 40: // isAudioMuted
				{
					boolean _result = isAudioMuted();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case 41: // setKeepAwake
				{
					boolean _arg0 = data.readInt() != 0;
					setKeepAwake(_arg0);
					reply.writeNoException();
					return true;
				}
				case 42: // isKeepAwake
				{
					boolean _result = isKeepAwake();
					reply.writeNoException();
					reply.writeInt(_result ? 1 : 0);
					return true;
				}
				case 43: // setCallback
				{
					final com.velderex.receiver.app.AirReceiverCallback _arg0;
					// The callback arrives as a strong binder and is wrapped into the callback
					// interface before it is stored.
					_arg0 = com.velderex.receiver.app.AirReceiverCallback.CallbackStub.asInterface(data.readStrongBinder());
					setCallback(_arg0);
					reply.writeNoException();
					return true;
				}
				case 44: // setSurface
				{
					// The caller must write the long context id first, then the presence flag,
					// then the Surface; reading them in another order would misalign the parcel.
					long _arg0 = data.readLong();
					final android.view.Surface _arg1;
					_arg1 = ParcelHelper.readNullableParcelable(data, android.view.Surface.CREATOR);

					setSurface(_arg0, _arg1);
					reply.writeNoException();
					return true;
				}
				case 45: // seekTo
				{
					// The position is carried as a long and passed straight to seekTo.
					long _arg0 = data.readLong();
					seekTo(_arg0);
					reply.writeNoException();
					return true;
				}
			}
			// Codes that match no case fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		@Override
		public IBinder asBinder() {
			// Returning itself makes the stub both the interface implementation and the binder
			// object sent to clients.
			return this;
		}
	}

	abstract class ParcelHelper {
		/**
		 * The int flag is read first: 0 returns null without reading further, and any other value
		 * makes the creator read the object that follows. For example, a parcel holding 1 followed
		 * by Surface data yields a Surface.
		 */
		private static <T extends Parcelable> T readNullableParcelable(Parcel input, Parcelable.Creator<T> creator) {
			return input.readInt() != 0 ? creator.createFromParcel(input) : null;
		}
	}

	/**
	 * Transactions 1 and 2 carry this pair; the string may be null, as described for readString.
	 */
	void setPasscode(String passcode);

	String getPasscode();

	void setAirPlayEnabled(boolean enabled);

	boolean isAirPlayEnabled();

	void setPassword(String password);

	String getPassword();

	void setPhotoEnabled(boolean enabled);

	boolean isPhotoEnabled();

	void setDeviceName(String name);

	String getDeviceName();

	void setVideoEnabled(boolean enabled);

	boolean isVideoEnabled();

	void setLanguage(String language);

	String getLanguage();

	void setMirrorEnabled(boolean enabled);

	boolean isMirrorEnabled();

	void setTitle(String title);

	String getTitle();

	/**
	 * Read-only through transaction 19; there is no matching setter.
	 */
	boolean isReady();

	void setCaptureEnabled(boolean enabled);

	boolean isCaptureEnabled();

	/**
	 * Read-only through transaction 22.
	 */
	boolean isPlayingNow();

	void setVolume(int volume);

	int getVolume();

	void setRotation(int rotationDegrees);

	int getRotation();

	void setVideoMode(int mode);

	int getVideoMode();

	void setRepeat(boolean enabled);

	boolean isRepeat();

	void setSecure(boolean secure);

	boolean isSecure();

	void setUrl(String url);

	String getUrl();

	void setSpeed(int speed);

	int getSpeed();

	void setAutoplay(boolean autoplay);

	boolean isAutoplay();

	void setAudioMuted(boolean muted);

	boolean isAudioMuted();

	void setKeepAwake(boolean enabled);

	boolean isKeepAwake();

	/**
	 * Reached through transaction 43 with the callback already unwrapped from its binder.
	 */
	void setCallback(AirReceiverCallback callback);

	/**
	 * Reached through transaction 44; the surface is null when the caller wrote a zero presence
	 * flag.
	 */
	void setSurface(long contextId, Surface surface);

	/**
	 * Reached through transaction 45.
	 */
	void seekTo(long msec);

}
