/*
 * Builds each page as one HTML string: page wraps a title and body in a full document, and esc
 * replaces the five HTML special characters, turning null into empty text. field and error make
 * form pieces that login, register, forgotPassword and resetPassword combine into forms posting to
 * /web paths. register preselects the submitted time zone, or UTC when none was submitted.
 */
package com.drarirel.drarirel.host;

import java.util.List;
import java.util.Map;

/**
 * The simple HTML pages AccountServer serves to the app's Web*Dialog web views.
 */
final class AccountWebPages {

    private AccountWebPages() {
    }

    static String esc(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + "</title></head>\n<body>\n<h1>" + esc(title) + "</h1>\n"
                + body + "\n</body></html>\n";
    }

    private static String error(String error) {
        return error == null ? "" : "<p class=\"error\" id=\"error\">" + esc(error) + "</p>\n";
    }

    private static String field(String label, String name, String type, String value) {
        return "<p><label>" + esc(label) + "<br><input type=\"" + type + "\" name=\"" + name + "\" id=\"" + name
                + "\" value=\"" + esc(value) + "\"></label></p>\n";
    }

    static String login(String error, String email) {
        return page("Sign in", error(error)
                + "<form method=\"post\" action=\"/web/login\">\n"
                + field("E-mail", "email", "email", email)
                + field("Password", "password", "password", "")
                + "<p><button type=\"submit\">Sign in</button></p>\n</form>\n"
                + "<p><a href=\"/web/forgot-password\">Forgot password?</a> | <a href=\"/web/register\">Register</a></p>");
    }

    static String register(String error, Map<String, String> form, List<AccountState.Timezone> timezones) {
        StringBuilder select = new StringBuilder("<p><label>Time zone<br><select name=\"timezone\" id=\"timezone\">\n");
        for (AccountState.Timezone t : timezones) {
            String id = Long.toString(t.Id);
            boolean selected = id.equals(form.get("timezone"))
                    || (form.get("timezone") == null && "UTC".equals(t.PHPTimezoneValue));
            select.append("<option value=\"").append(id).append('"').append(selected ? " selected" : "").append('>')
                    .append(esc(t.Name)).append("</option>\n");
        }
        select.append("</select></label></p>\n");
        return page("Register", error(error)
                + "<form method=\"post\" action=\"/web/register\">\n"
                + field("Account name", "account", "text", form.get("account"))
                + field("First name", "first_name", "text", form.get("first_name"))
                + field("Last name", "last_name", "text", form.get("last_name"))
                + field("E-mail", "email", "email", form.get("email"))
                + field("Password", "password", "password", "")
                + field("Confirm password", "confirm", "password", "")
                + select
                + "<p><button type=\"submit\">Create account</button></p>\n</form>");
    }

    static String forgotPassword(String error, String email) {
        return page("Forgot password", error(error)
                + "<p>Enter the e-mail address of your account and we will send you a link to set a new password.</p>\n"
                + "<form method=\"post\" action=\"/web/forgot-password\">\n"
                + field("E-mail", "email", "email", email)
                + "<p><button type=\"submit\">Send link</button></p>\n</form>");
    }

    static String resetPassword(String error, String token) {
        return page("Set a new password", error(error)
                + "<form method=\"post\" action=\"/web/reset-password\">\n"
                + "<input type=\"hidden\" name=\"token\" value=\"" + esc(token) + "\">\n"
                + field("New password", "password", "password", "")
                + field("Confirm password", "confirm", "password", "")
                + "<p><button type=\"submit\">Save</button></p>\n</form>");
    }

    /** A result page; extra is raw HTML appended (e.g. the hidden login frame). */
    static String message(String title, String text, String extra) {
        return page(title, "<p id=\"message\">" + esc(text) + "</p>\n" + extra);
    }

    static String info(AccountState.Page p) {
        StringBuilder sb = new StringBuilder();
        if (p.Entries != null) {
            for (AccountState.PageEntry e : p.Entries) {
                sb.append("<h2>").append(esc(e.Heading)).append("</h2>\n<p>").append(esc(e.Text)).append("</p>\n");
            }
        }
        return page(p.Title, sb.toString());
    }
}
