package jp.obnotia.vamp.log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * query string的な文字列の作成
 */
public final class QueryParams {
    private HashMap<String, String> params = null;

    /**
     * query string的な文字列を返す
     */
    public final String toQueryString() {
        // Keys and values are joined without URL encoding, so '&' or '=' inside them changes the
        // parsed result.
        if (this.params == null || this.params.size() <= 0) {
            return "";
        }

        StringBuffer sb = new StringBuffer();

        int cnt = 0;
        // Entries are kept in insertion order, so the parameter order in the output matches the
        // order they were added.
        for (Map.Entry<String, String> param : this.params.entrySet()) {
            if (cnt > 0) {
                sb.append("&");
            }

            String paramName = param.getKey();
            String paramValue = param.getValue();
            sb.append(paramName).append("=").append(paramValue);

            cnt++;
        }

        return sb.toString();
    }

    /**
     * パラメータの追加
     */
    public final QueryParams addParam(String value) {
        if (this.params == null) {
            this.params = new LinkedHashMap<>();
        }

        // Names follow the map size, as in param1, param2. If that name is already taken, the
        // number is raised until an unused name is found.
        int paramNo = this.params.size() + 1;
        String paramName = "param" + paramNo;
        while (this.params.containsKey(paramName)) {
            paramName = "param" + (++paramNo);
        }
        this.params.put(paramName, value);


        return this;
    }

    /**
     * パラメータの追加
     */
    public final QueryParams addNamedParam(String key, String value) {
        if (this.params == null) {
            this.params = new LinkedHashMap<>();
        }

        this.params.put(key, value);

        return this;
    }

    @Override
    public final String toString() {
        if (this.params == null || this.params.size() <= 0) {
            return "";
        }

        StringBuffer sb = new StringBuffer();

        int cnt = 0;
        // Lists only the values, in braces, for example {a}, {b}; the keys are left out.
        for (Map.Entry<String, String> param : this.params.entrySet()) {
            if (cnt > 0) {
                sb.append(", ");
            }

            String paramValue = param.getValue();
            sb.append("{").append(paramValue).append("}");

            cnt++;
        }

        return sb.toString();
    }
}
