package kr.ixdavex.framework.core.license;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kr.ixdavex.framework.util.CryptoUtils;
import kr.ixdavex.framework.util.HexadecimalUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.lang.NonNull;

/**
 * 라이선스 관리자.
 */
public final class LicenseManager {

	private final Log logger = LogFactory.getLog(LicenseManager.class);
	private final transient License license;

	LicenseManager(@NonNull License license) {
		this.license = license;
	}

	/**
	 * 애플리케이션 식별자 집합을 반환한다.
	 * @return 애플리케이션 식별자 집합
	 */
	public Set<String> getApplicationIdentifiers() {
		return license.getApplicationIdentifiers();
	}

	/**
	 * 식별자가 포함되어 있는지 확인한다.
	 * @param appId 애플리케이션 식별자
	 * @return 식별자 포함 여부
	 */
	public boolean contains(String appId) {
		return license.contain(appId);
	}

	/**
	 * 애플리케이션 라이선스의 개수를 반환한다.
	 * @return 개수
	 */
	public int count() {
		return license.count();
	}

	/**
	 * 라이선스 만료 여부를 확인한다.
	 * @return 검증 결과
	 */
	public boolean isExpired() {
		// Expired on the expiration date itself: with an expiration of the 10th, today being the
		// 10th gives true.
		return !license.getExpirationDate().isAfter(LocalDate.now());
	}

	/**
	 * 장치의 라이선스 사용 가능 여부를 확인한다.
	 * @return 검증 결과
	 */
	public boolean isDevicePermitted() {
		try {
			// Permitted when at least one non-loopback local address is listed in the license.
			// Failing to enumerate the interfaces denies the device.
			return !Collections.disjoint(license.getIpAddresses(), getInetAddresses());
		} catch (SocketException e) {
			return false;
		}
	}

	private byte[] getSecretKey(String appId) {
		// An unknown application ID throws here. encrypt and decrypt catch it and return null.
		return Optional.ofNullable(license.get(appId))
				.orElseThrow(() -> new IllegalArgumentException("Application ID does not exist."))
				.getSecretKey().getBytes();
	}

	/**
	 * 라이선스 검증.
	 * @return 검증 결과
	 */
	public boolean validate() {
		return !isExpired() && isDevicePermitted();
	}

	/**
	 * 라이선스 검증.
	 * @param appId 애플리케이션 식별자
	 * @return 검증 결과
	 */
	public boolean validate(String appId) {
		// The ID is checked first, so an unlisted ID returns false without the date or network
		// checks.
		return license.contain(appId) && validate();
	}

	/**
	 * 애플리케이션 일련번호 검증.
	 * @param appId 애플리케이션 식별자
	 * @param serialNumber 일련번호 (hexadecimal)
	 * @return 검증 결과
	 */
	public boolean validate(String appId, String serialNumber) {
		// Any failure returns false instead of throwing: malformed hex, an unknown ID, failed
		// decryption, or decrypted text shorter than 16 characters.
		try {
			byte[] decrypted = decrypt(appId, HexadecimalUtils.toByteArray(serialNumber));
			if (decrypted == null) {
				throw new IllegalArgumentException("Invalid serial number.");
			}
			String licensedSerialNumber = Optional.ofNullable(license.get(appId))
					.orElseThrow(() -> new IllegalArgumentException("Application ID does not exist."))
					.getSerialNumber();
			// The first 16 characters of the decrypted text are skipped. Only the rest must equal
			// the licensed serial number.
			if (!new String(decrypted).substring(16).equals(licensedSerialNumber)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			if (logger.isTraceEnabled()) {
				logger.trace("Invalid serial number", e);
			}
			return false;
		}
	}

	/**
	 * 문자열을 암호화하여 byte 배열로 반환한다.
	 * @param appId 애플리케이션 식별자
	 * @param data 데이터
	 * @return 암호화된 문자열
	 */
	public byte[] encrypt(String appId, byte[] data) {
		try {
			return CryptoUtils.encrypt(getSecretKey(appId), data);
		} catch (Exception e) {
			if (logger.isTraceEnabled()) {
				logger.trace("Failed to encrypt", e);
			}
			// Returns null on any failure, including an unknown application ID, so callers must
			// check for null.
			return null;
		}
	}

	/**
	 * 문자열을 암호화하여 byte 배열로 반환한다.
	 * @param appId 애플리케이션 식별자
	 * @param text 문자열
	 * @param charset 문자셋
	 * @return 암호화된 문자열
	 */
	public byte[] encrypt(String appId, String text, Charset charset) {
		return encrypt(appId, text.getBytes(charset));
	}

	/**
	 * 문자열을 복호화하여 byte 배열로 반환한다.
	 * @param appId 애플리케이션 식별자
	 * @param data 데이터
	 * @return 복호화된 문자열
	 */
	public byte[] decrypt(String appId, byte[] data) {
		try {
			return CryptoUtils.decrypt(getSecretKey(appId), data);
		} catch (Exception e) {
			if (logger.isTraceEnabled()) {
				logger.trace("Failed to decrypt", e);
			}
			// Returns null on any failure, including an unknown application ID or data the key
			// cannot decrypt.
			return null;
		}
	}

	/**
	 * 문자열을 복호화하여 byte 배열로 반환한다.
	 * @param appId 애플리케이션 식별자
	 * @param text 문자열
	 * @param charset 문자셋
	 * @return 복호화된 문자열
	 */
	public byte[] decrypt(String appId, String text, Charset charset) {
		return decrypt(appId, text.getBytes(charset));
	}

	/**
	 * IP 주소 목록을 반환한다.
	 * @return IP 주소 목록
	 * @throws SocketException 네트워크 인터페이스 조회 실패 시
	 */
	static Set<String> getInetAddresses() throws SocketException {
		// Addresses are collected in their textual form, so license entries must match that exact
		// string form to be recognised.
		return Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
				.flatMap(ni -> Collections.list(ni.getInetAddresses()).stream())
				.filter(ia -> !ia.isLoopbackAddress())
				.map(InetAddress::getHostAddress)
				.collect(Collectors.toSet());
	}

	@Override
	public String toString() {
		return license.toString();
	}
}
