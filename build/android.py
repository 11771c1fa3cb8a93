#!/usr/bin/env python3
"""Android build step that Maven runs before compiling (see pom.xml).

- Unpacks each AAR that Maven copied to target/aar: its classes (classes.jar and libs/*.jar) go into
  target/classes, so that they stand on the compile and test class paths.
- Copies each AAR's res/, mending the three things that Debian's aapt (v1) rejects in them.
- Merges the AARs' manifest entries (services, providers, meta-data) into the library's manifest.
- Has aapt make R.java for the library and for every AAR package with resources, and pack the
  resources that Robolectric loads; writes Robolectric's test_config.properties.

Usage: android.py <project dir> <target dir> <framework-res.apk>
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

ANDROID = "http://schemas.android.com/apk/res/android"
PACKAGE = "vng.com.vn.trueid"

project, target, framework = sys.argv[1:4]
aar_dir = os.path.join(target, "aar")
classes = os.path.join(target, "classes")
work = os.path.join(target, "android")
gen = os.path.join(target, "generated-sources", "r")
shutil.rmtree(work, ignore_errors=True)
os.makedirs(classes, exist_ok=True)
os.makedirs(gen, exist_ok=True)


def unpack_classes(jar):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.endswith(".class") and not name.startswith("META-INF/"):
                z.extract(name, classes)


def mend_values(text):
    # aapt v1 knows no <id> tag in values, and no format on android: attributes of a styleable.
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    if "<declare-styleable" in text:
        text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
    return text


res_dirs = []
packages = []
ids = set()
app_entries = []
for aar in sorted(f for f in os.listdir(aar_dir) if f.endswith(".aar")):
    name = aar[:-4]
    out = os.path.join(work, "aar", name)
    with zipfile.ZipFile(os.path.join(aar_dir, aar)) as z:
        z.extractall(out)
    libs = os.path.join(out, "libs")
    jars = [os.path.join(libs, j) for j in os.listdir(libs)] if os.path.isdir(libs) else []
    for jar in [os.path.join(out, "classes.jar")] + jars:
        if jar.endswith(".jar") and os.path.exists(jar):
            unpack_classes(jar)
    manifest = ET.parse(os.path.join(out, "AndroidManifest.xml")).getroot()
    res = os.path.join(out, "res")
    r_txt = os.path.join(out, "R.txt")
    has_res = os.path.isdir(res) and any(os.scandir(res))
    if has_res or (os.path.exists(r_txt) and os.path.getsize(r_txt) > 0):
        packages.append(manifest.get("package"))
    app = manifest.find("application")
    if app is not None:
        app_entries.extend(e for e in app if e.tag in ("service", "provider", "receiver", "meta-data"))
    if not has_res:
        continue
    for root, _, files in os.walk(res):
        for f in files:
            path = os.path.join(root, f)
            if not f.endswith(".xml"):
                continue
            text = open(path, encoding="utf-8").read()
            if os.path.basename(root).startswith("values"):
                mended = mend_values(text)
            else:
                mended = text
                ids.update(re.findall(r'"@id/([A-Za-z0-9_]+)"', text))
            if mended != text:
                open(path, "w", encoding="utf-8").write(mended)
    res_dirs.append(res)

# Layouts may name an id before the layout that declares it; declare every such id up front.
ids_dir = os.path.join(work, "ids", "values")
os.makedirs(ids_dir)
with open(os.path.join(ids_dir, "ids.xml"), "w") as f:
    f.write("<resources>\n%s</resources>\n" % "".join('  <item type="id" name="%s"/>\n' % i for i in sorted(ids)))

# The manifest that aapt packs: the library's own, with what the AARs' manifests merge in.
ET.register_namespace("android", ANDROID)
ET.register_namespace("tools", "http://schemas.android.com/tools")
manifest = ET.parse(os.path.join(project, "src", "main", "AndroidManifest.xml"))
application = manifest.getroot().find("application")
for e in app_entries:
    application.append(e)
merged = os.path.join(work, "manifest")
os.makedirs(merged)
text = ET.tostring(manifest.getroot(), encoding="unicode").replace("${applicationId}", PACKAGE)
open(os.path.join(merged, "AndroidManifest.xml"), "w").write(text)

command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(merged, "AndroidManifest.xml"), "-I", framework,
           "-S", os.path.join(project, "src", "main", "res")]
for res in res_dirs + [os.path.dirname(ids_dir)]:
    command += ["-S", res]
command += ["-J", gen, "--extra-packages", ":".join(p for p in packages if p != PACKAGE),
            "-F", os.path.join(target, "resources.ap_")]
subprocess.run(command, check=True)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\n" % os.path.join(merged, "AndroidManifest.xml"))
    f.write("android_resource_apk=%s\n" % os.path.join(target, "resources.ap_"))
    f.write("android_custom_package=%s\n" % PACKAGE)
