#!/usr/bin/env bash
# Usage: aar-classes.sh AAR_DIR CLASSES_DIR
# Maven puts no AAR on a class path: unpack each AAR's classes.jar into CLASSES_DIR and its res/ for
# aapt. AAR_DIR/aapt-args lists the res folders and packages that aapt merges with the app's, so
# those libraries get R classes with the ids of their own resources. MoPub's styles need appcompat,
# which the build leaves out: for MoPub an R class is compiled from its R.txt instead (package from
# its AndroidManifest.xml; R.txt holds 0x0 placeholders, so each (type, name) gets one app-range id).
set -euo pipefail
aars=$(mkdir -p "$1" && cd "$1" && pwd); out=$(mkdir -p "$2" && cd "$2" && pwd); gen="$aars/r-src"
rm -rf "$gen" "$aars/r-ids"; mkdir -p "$gen"; : > "$aars/r-list"; res=""; pkgs=jp.obnotia.vamp
for aar in "$aars"/*.aar; do
  [ -e "$aar" ] || continue
  d="$aars/$(basename "$aar" .aar)"; rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && unzip -qo "$aar" classes.jar R.txt AndroidManifest.xml 'res/*' 2>/dev/null || true)
  [ -f "$d/classes.jar" ] && (cd "$out" && unzip -qo "$d/classes.jar" -x 'META-INF/*')
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1)
  case "$(basename "$aar")" in
    mopub-*) if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then echo "$pkg $d/R.txt" >> "$aars/r-list"; fi ;;
    *) if [ -d "$d/res" ]; then
         # Debian's aapt reads no <id name=.../> tag: written as an id item
         (grep -rl --include='*.xml' '<id ' "$d/res" || true) | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g'
         res="$res -S $d/res"
       fi
       if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then pkgs="$pkgs:$pkg"; fi ;;
  esac
done
printf '%s' "--extra-packages $pkgs$res" > "$aars/aapt-args"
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
