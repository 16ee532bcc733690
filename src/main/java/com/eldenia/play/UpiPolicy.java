package com.eldenia.play;

import java.math.BigDecimal;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class UpiPolicy {
  static boolean order(String value) {
    // matches needs the whole string: "TD_" followed by exactly 32 lowercase hex digits.
    return value != null && value.matches("TD_[a-f0-9]{32}");
  }

  /**
   * Splits each piece at its first "=", so values may themselves hold "=". Duplicate keys, more
   * than 24 keys, keys over 32 or values over 512 characters, or control characters after decoding
   * all throw. Example: "pa=a%40b&am=10" gives pa "a@b" and am "10".
   */
  static Map<String, String> fields(URI uri) throws Exception {
    if (uri.getRawUserInfo() != null || uri.getPort() != -1 || uri.getRawQuery() == null) {
      throw new IllegalArgumentException();
    }
    final var out = new HashMap<String, String>();
    for (final var piece : uri.getRawQuery().split("&")) {
      final var pair = piece.split("=", 2);
      if (pair.length != 2) throw new IllegalArgumentException();
      final var key = URLDecoder.decode(pair[0], StandardCharsets.UTF_8.name());
      final var value = URLDecoder.decode(pair[1], StandardCharsets.UTF_8.name());
      if (out.put(key, value) != null
          || out.size() > 24
          || key.length() > 32
          || value.length() > 512) {
        throw new IllegalArgumentException();
      }
      for (char symbol : (key + value).toCharArray()) {
        if (Character.isISOControl(symbol)) throw new IllegalArgumentException();
      }
    }
    return out;
  }

  static boolean money(Map<String, String> params, String amount) {
    // At most 9 integer digits and 1 to 2 decimals, with no sign or exponent, before BigDecimal
    // ever parses the value.
    final var pattern = "[0-9]{1,9}(\\.[0-9]{1,2})?";
    if (amount == null
        || !amount.matches(pattern)
        || !params.getOrDefault("am", "").matches(pattern)) {
      return false;
    }
    final var submitted = new BigDecimal(amount);
    final var signed = new BigDecimal(params.get("am"));
    // compareTo ignores scale, so "10" matches "10.00", and signum rules out "0" and "0.00".
    return submitted.signum() > 0
        && submitted.compareTo(signed) == 0
        && "INR".equals(params.get("cu"));
  }

  static boolean valid(String upi, String amount) {
    try {
      if (upi == null || upi.length() > 4096) return false;
      final var uri = URI.create(upi);
      final var params = fields(uri);
      // pa must look like name@handle with bounded parts, and pn and tr must be present and
      // non-empty.
      return "upi".equals(uri.getScheme())
          && "pay".equals(uri.getHost())
          && uri.getRawFragment() == null
          && (uri.getRawPath() == null || uri.getRawPath().isEmpty())
          && params.getOrDefault("pa", "").matches("[A-Za-z0-9._-]{1,256}@[A-Za-z0-9][A-Za-z0-9.-]{0,64}")
          && !params.getOrDefault("pn", "").isEmpty()
          && !params.getOrDefault("tr", "").isEmpty()
          && money(params, amount);
    } catch (Exception ignored) {
      return false;
    }
  }

  static String appPackage(String bank) {
    // null marks an unknown bank, which route rejects.
    return switch (bank) {
      case "phonepe" -> "com.phonepe.app";
      case "gpay" -> "com.google.android.apps.nbu.paisa.user";
      case "paytmmp" -> "net.one97.paytm";
      case "other" -> "";
      default -> null;
    };
  }

  // Accepts only a route whose payee and amount match the validated UPI order.
  static boolean route(String url, String bank, String amount, String upi) {
    try {
      final var pkg = appPackage(bank);
      // The stored UPI URI is checked again, so a route can never pass against an invalid order.
      if (pkg == null || url == null || url.length() > 4096 || !valid(upi, amount)) return false;
      final var uri = URI.create(url);
      final var routeFields = fields(uri);
      final var orderFields = fields(URI.create(upi));
      // pa is compared without regard to case, but pn must match exactly.
      if (!money(routeFields, amount)
          || !orderFields.get("pa").equalsIgnoreCase(routeFields.getOrDefault("pa", ""))
          || !orderFields.get("pn").equals(routeFields.get("pn"))) return false;
      if ("paytmmp".equals(bank)) {
        // The Paytm wallet route carries no transaction reference, so its exact field set is pinned.
        return "paytmmp".equals(uri.getScheme())
          && "cash_wallet".equals(uri.getRawAuthority())
          && (uri.getRawPath() == null || uri.getRawPath().isEmpty())
          && uri.getRawFragment() == null
          && routeFields.size() == 8
          && routeFields.getOrDefault("mc", "").matches("[0-9]{4}")
          && "02".equals(routeFields.get("mode"))
          && "00".equals(routeFields.get("purpose"))
          && "money_transfer".equals(routeFields.get("featuretype"));
      }
      // Every other route must carry the same transaction reference as the order.
      if (!orderFields.get("tr").equals(routeFields.get("tr"))) return false;
      if ("other".equals(bank)) return valid(url, amount);
      return "intent".equals(uri.getScheme())
          && "pay".equals(uri.getHost())
          && (uri.getRawPath() == null || uri.getRawPath().isEmpty())
          && ("Intent;scheme=upi;package=" + pkg + ";end").equals(uri.getRawFragment());
    } catch (Exception ignored) {
      return false;
    }
  }
}
