#!/usr/bin/env python3
"""Unpacks the AAR dependencies and compiles the app's resources with Debian's aapt.

Run by Maven in generate-sources: python3 build/android-resources.py <target dir> <framework-res.apk>
- each AAR's classes.jar (and libs/*.jar) goes into target/classes, or target/test-classes for
  AARs that only the tests use, so javac and Robolectric find them;
- each AAR's res/ is handed to one aapt call with the app's res; R classes for the app and every
  AAR package go to target/generated-sources/r, the compiled resources to target/resources.ap_;
- Robolectric finds those through com/android/tools/test_config.properties.
"""
import io, os, re, subprocess, sys, zipfile

target, framework = sys.argv[1], sys.argv[2]
base = os.path.dirname(target)
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")


def aars(folder):
    found = {}
    for root, _, names in os.walk(folder):
        for name in names:
            if name.endswith(".aar"):
                found[name] = os.path.join(root, name)
    return found


def unpack_jar(data, out):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if entry.endswith(".class"):
                jar.extract(entry, out)


main = aars(os.path.join(target, "aar", "main"))
everything = aars(os.path.join(target, "aar", "test"))
res_dirs, packages = [], []
for name, path in sorted(everything.items()):
    out = os.path.join(target, "classes" if name in main else "test-classes")
    with zipfile.ZipFile(path) as aar:
        for entry in aar.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                unpack_jar(aar.read(entry), out)
        if name not in main:
            continue
        package = re.search(rb'package="([^"]+)"', aar.read("AndroidManifest.xml")).group(1).decode()
        res = os.path.join(target, "aar-res", name[:-4], "res")
        entries = [e for e in aar.namelist() if e.startswith("res/") and not e.endswith("/")]
        for entry in entries:
            data = aar.read(entry)
            if entry.startswith("res/values"):
                # aapt 10 does not know the <id name=".."/> shorthand
                data = re.sub(rb'<id name="([^"]+)"\s*/>', rb'<item type="id" name="\1"/>', data)
            dest = os.path.join(res, entry[4:])
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            with open(dest, "wb") as f:
                f.write(data)
        if entries:
            res_dirs.append(res)
            packages.append(package)

r_dir = os.path.join(target, "generated-sources", "r")
os.makedirs(r_dir, exist_ok=True)
apk = os.path.join(target, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest,
       "-S", os.path.join(base, "src", "main", "res")]
for res in res_dirs:
    cmd += ["-S", res]
if packages:
    cmd += ["--extra-packages", ":".join(packages)]
cmd += ["-I", framework, "-J", r_dir, "-F", apk]
subprocess.run(cmd, check=True)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.velnorel.drone\n"
            % (apk, manifest))
