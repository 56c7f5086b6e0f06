#!/usr/bin/env bash
# Usage: aar-classes.sh AAR_DIR CLASSES_DIR
# Maven puts no AAR on a class path: unpack each AAR's classes.jar into CLASSES_DIR and compile
# an R class for each library (package from its AndroidManifest.xml, names from its R.txt).
# R.txt holds 0x0 placeholders, so each (type, name) gets one app-range id, the same in every package.
set -euo pipefail
aars=$(mkdir -p "$1" && cd "$1" && pwd); out=$(mkdir -p "$2" && cd "$2" && pwd); gen="$aars/r-src"
rm -rf "$gen" "$aars/r-ids"; mkdir -p "$gen"; : > "$aars/r-list"
for aar in "$aars"/*.aar; do
  [ -e "$aar" ] || continue
  d="$aars/$(basename "$aar" .aar)"; rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && unzip -qo "$aar" classes.jar R.txt AndroidManifest.xml 2>/dev/null || true)
  [ -f "$d/classes.jar" ] && (cd "$out" && unzip -qo "$d/classes.jar" -x 'META-INF/*')
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1)
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then echo "$pkg $d/R.txt" >> "$aars/r-list"; fi
done
while read -r pkg rtxt; do
  mkdir -p "$gen/${pkg//.//}"
  awk -v pkg="$pkg" -v ids="$aars/r-ids" '
    BEGIN { while ((getline l < ids) > 0) { split(l, a, " "); id[a[1]] = a[2]; used[a[2]] = 1; if (a[3] > nt) nt = a[3] }
            close(ids) }
    { ty = $1; t = $2; n = $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v)
      if (t != "styleable") {
        if (!((t, 0) in tn)) { k = "#" t; if (!(k in id)) { id[k] = sprintf("%d", 32 + ++nt); new[k] = 1 } tn[t, 0] = id[k] }
        key = t "/" n
        if (!(key in id)) { cnt[t]++; while (sprintf("0x7f%02x%04x", tn[t, 0], cnt[t]) in used) cnt[t]++
                            id[key] = sprintf("0x7f%02x%04x", tn[t, 0], cnt[t]); new[key] = 1 }
        used[id[key]] = 1; v = id[key] }
      body[t] = body[t] "    public static " ty " " n " = " v ";\n" }
    END { print "package " pkg ";\npublic final class R {"
          for (t in body) print "  public static final class " t " {\n" body[t] "  }"
          print "}"
          for (k in new) print k, id[k], nt >> ids }' "$rtxt" > "$gen/${pkg//.//}/R.java"
done < "$aars/r-list"
files=$(find "$gen" -name R.java)
[ -z "$files" ] || javac -nowarn -d "$out" $files
