#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): turns the AAR dependencies into what the JVM build
and Robolectric need, since Maven has no Android plugin here.

- classes: each AAR's classes.jar and libs/*.jar go into target/classes (test-only AARs:
  target/test-classes), where kotlinc, javac and surefire find them.
- resources: Debian's aapt links src/main/res with every AAR's res into target/resources.ap_ and
  writes an R class for each library package; the app's R stays the checked-in R.java, whose ids
  src/main/res/values/public.xml pins.
- aapt (API 29 framework) rejects some newer AAR resource syntax, so copies are cleaned first.
- Robolectric reads target/test-classes/com/android/tools/test_config.properties.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET
import zipfile

ANDROID = "http://schemas.android.com/apk/res/android"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ET.register_namespace("android", ANDROID)
ET.register_namespace("tools", "http://schemas.android.com/tools")
ET.register_namespace("app", "http://schemas.android.com/apk/res-auto")
ET.register_namespace("aapt", "http://schemas.android.com/aapt")

base = os.path.abspath(sys.argv[1])
target = os.path.join(base, "target")
work = os.path.join(target, "android")


def framework_attrs():
    dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True, check=True).stdout
    return set(re.findall(r"android:attr/(\w+):", dump))


ATTRS = framework_attrs()


def known(name):
    """False for an android: attribute that the API 29 framework lacks."""
    if name.startswith("{%s}" % ANDROID):
        return name.split("}")[1] in ATTRS
    if name.startswith("android:"):
        return name[len("android:"):] in ATTRS
    return True


def clean_element(el):
    for child in list(el):
        tag = child.tag
        if tag in ("macro", "staging-public-group", "staging-public-group-final", "overlayable"):
            el.remove(child)
            continue
        if tag in ("item", "attr") and not known(child.get("name", "")):
            el.remove(child)
            continue
        if tag == "id":
            child.tag = "item"
            child.set("type", "id")
        clean_element(child)
    for name in list(el.attrib):
        if not known(name):
            del el.attrib[name]


def clean_res(src, dest):
    shutil.copytree(src, dest)
    for path in glob.glob(os.path.join(dest, "*", "*.xml")):
        tree = ET.parse(path)
        root = tree.getroot()
        if root.tag == "resources" or known(root.tag):
            clean_element(root)
        tree.write(path, encoding="utf-8", xml_declaration=True)


def unpack_classes(aar, out):
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for jar in jars:
            tmp = os.path.join(work, "jar.zip")
            with open(tmp, "wb") as f:
                f.write(z.read(jar))
            with zipfile.ZipFile(tmp) as j:
                for n in j.namelist():
                    if n.startswith("META-INF/") and not n.endswith(".kotlin_module"):
                        continue
                    j.extract(n, out)


def main():
    shutil.rmtree(work, ignore_errors=True)
    os.makedirs(work)
    main_aars = sorted(glob.glob(os.path.join(target, "aar", "main", "*.aar")))
    names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in sorted(glob.glob(os.path.join(target, "aar", "test", "*.aar"))) if os.path.basename(a) not in names]
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    for aar in main_aars:
        unpack_classes(aar, classes)
    for aar in test_aars:
        unpack_classes(aar, test_classes)

    res_dirs, packages = [], []
    for aar in main_aars:
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            z.extractall(os.path.join(work, "aar", name))
        root = os.path.join(work, "aar", name)
        manifest = ET.parse(os.path.join(root, "AndroidManifest.xml")).getroot()
        package = manifest.get("package")
        res = os.path.join(root, "res")
        if not glob.glob(os.path.join(res, "*", "*")) or package in packages:
            continue
        clean = os.path.join(work, "res", name)
        clean_res(res, clean)
        res_dirs.append(clean)
        packages.append(package)

    manifest = ET.parse(os.path.join(base, "src", "main", "AndroidManifest.xml"))
    clean_element(manifest.getroot())
    for name in list(manifest.getroot().attrib):
        if not known(name):
            del manifest.getroot().attrib[name]
    merged_manifest = os.path.join(work, "AndroidManifest.xml")
    manifest.write(merged_manifest, encoding="utf-8", xml_declaration=True)

    gen = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(work, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", merged_manifest, "-I", FRAMEWORK,
           "-S", os.path.join(base, "src", "main", "res")]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-J", gen, "--extra-packages", ":".join(packages), "-F", apk]
    subprocess.run(cmd, check=True)
    # The checked-in R.java is the app's R; only the library R classes compile from here.
    os.remove(os.path.join(gen, "com", "sytedex", "ex", "R.java"))

    os.makedirs(os.path.join(test_classes, "com", "android", "tools"), exist_ok=True)
    with open(os.path.join(test_classes, "com", "android", "tools", "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % merged_manifest)
        f.write("android_merged_resources=%s\n" % os.path.join(base, "src", "main", "res"))
        f.write("android_merged_assets=%s\n" % os.path.join(work, "assets"))
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_custom_package=com.sytedex.ex\n")


main()
