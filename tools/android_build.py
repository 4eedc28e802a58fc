#!/usr/bin/env python3
"""Android steps that Maven has no plugin for, run by pom.xml at generate-sources.

1. Unpacks each AAR's classes.jar and libs/*.jar into target/classes (test-only AARs into
   target/test-classes), so kotlinc, javac and surefire see them.
2. Merges the AARs' activities into a copy of src/main/AndroidManifest.xml, runs Debian's aapt
   over src/main/res and the AARs' res, and writes R for the app and for each AAR package.
3. Writes Robolectric's test_config.properties.
4. Lays out src/main/java under target/sources/main, leaving out tools/excluded-sources.txt.
5. Writes the binary placeholders (art, sounds, clips) kept as text in tools/placeholders.txt, one
   "path base64" line each, under target/placeholders/<path>; their res and assets join the app's.
"""
import base64, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, 'target')
FRAMEWORK = sys.argv[1] if len(sys.argv) > 1 else '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.vellerio.wordbuddy'
ANDROID_NS = 'http://schemas.android.com/apk/res/android'


def aars(folder):
    d = os.path.join(T, 'aar', folder)
    return sorted(f for f in os.listdir(d) if f.endswith('.aar')) if os.path.isdir(d) else []


def unpack(name):
    out = os.path.join(T, 'aar-x', name[:-4])
    src = os.path.join(T, 'aar', 'all', name)
    stamp = os.path.join(out, '.stamp')
    if not os.path.exists(stamp):
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(src) as z:
            z.extractall(out)
        open(stamp, 'w').close()
    return out


def extract_jar(jar, dest, tag):
    with zipfile.ZipFile(jar) as z:
        for info in z.infolist():
            if info.is_dir():
                continue
            name = info.filename
            if name.startswith('META-INF/') and name.endswith('.kotlin_module'):
                name = name[:-len('.kotlin_module')] + '-' + tag + '.kotlin_module'
            elif name.startswith('META-INF/'):
                if not name.startswith('META-INF/services/'):
                    continue
            path = os.path.join(dest, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with z.open(info) as i, open(path, 'wb') as o:
                data = i.read()
                # Android's dexer needs no stack maps and some SDKs (WeChat's) ship Java 7 classes
                # without them, which the JVM refuses; as Java 6 classes it verifies them the old way.
                if name.endswith('.class') and data[6:8] == b'\x00\x33':
                    data = data[:6] + b'\x00\x32' + data[8:]
                o.write(data)


def classes(main_names, all_names):
    stamp_dir = os.path.join(T, 'aar-classes')
    os.makedirs(stamp_dir, exist_ok=True)
    for name in all_names:
        dest = os.path.join(T, 'classes' if name in main_names else 'test-classes')
        stamp = os.path.join(stamp_dir, name + ('.main' if name in main_names else '.test') + '.v2')
        if os.path.exists(stamp) and os.path.isdir(dest):
            continue
        x = unpack(name)
        tag = name[:-4]
        jars = [os.path.join(x, 'classes.jar')] if os.path.exists(os.path.join(x, 'classes.jar')) else []
        libs = os.path.join(x, 'libs')
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
        for jar in jars:
            extract_jar(jar, dest, tag + '-' + os.path.basename(jar)[:-4])
        open(stamp, 'w').close()


def fixed_res(name, new_attrs):
    """Copies an AAR's res into a form aapt 1 reads."""
    x = unpack(name)
    res = os.path.join(x, 'res')
    if not os.path.isdir(res):
        return None
    out = os.path.join(T, 'aar-res', name[:-4])
    shutil.rmtree(out, ignore_errors=True)
    for dirpath, _, files in os.walk(res):
        rel = os.path.relpath(dirpath, res)
        os.makedirs(os.path.join(out, rel), exist_ok=True)
        for f in files:
            s, d = os.path.join(dirpath, f), os.path.join(out, rel, f)
            if not f.endswith('.xml'):
                shutil.copyfile(s, d)
                continue
            text = open(s, encoding='utf-8').read()
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            for a in new_attrs:
                text = text.replace('android:' + a + '"', 'android_' + a + '"')
                text = text.replace('android:' + a + '=', 'android_' + a + '=')
            with open(d, 'w', encoding='utf-8') as o:
                o.write(text)
    return out


def merged_manifest(all_names):
    src = open(os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'), encoding='utf-8').read()
    extra, services = [], {}
    for name in all_names:
        m = os.path.join(unpack(name), 'AndroidManifest.xml')
        if not os.path.exists(m):
            continue
        text = open(m, encoding='utf-8').read()
        pkg = re.search(r'package="([^"]+)"', text).group(1)
        for act in re.findall(r'<activity\b[^>]*?/>|<activity\b[^>]*?[^/]>.*?</activity>', text, re.S):
            act = re.sub(r'android:name="\.', 'android:name="' + pkg + '.', act)
            if 'android:name="' + pkg not in act and 'android:name="' not in act:
                continue
            extra.append(act)
        if pkg.startswith(('com.google.mlkit', 'androidx.camera')):
            # ML Kit starts from its provider; ML Kit and CameraX find their parts through the
            # meta-data of a service, which AGP's merger gathers from every library declaring it.
            extra += [p.replace('${applicationId}', APP_PACKAGE) for p in re.findall(r'<provider\b[^>]*?/>', text, re.S)]
            for svc, body in re.findall(r'<service\b([^>]*?android:name="[^"]+"[^>]*?)(?:/>|>(.*?)</service>)', text, re.S):
                attrs = re.sub(r'\s*tools:\w+="[^"]*"', '', svc).rstrip('/ \n')
                services.setdefault(attrs, []).extend(re.findall(r'<meta-data\b[^>]*?/>', body, re.S))
    names = {}
    for attrs, meta in services.items():
        names.setdefault(re.search(r'android:name="([^"]+)"', attrs).group(1), [attrs, []])[1].extend(meta)
    extra += ['<service%s>%s</service>' % (attrs, ''.join(meta)) for attrs, meta in names.values()]
    merged = src.replace('</application>', '\n'.join(extra) + '\n</application>', 1)
    out = os.path.join(T, 'android', 'AndroidManifest.xml')
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, 'w', encoding='utf-8') as o:
        o.write(merged)
    return out


def run_aapt(manifest, res_dirs, new_attrs):
    rdir = os.path.join(T, 'generated-sources', 'r')
    shutil.rmtree(rdir, ignore_errors=True)
    os.makedirs(rdir)
    values = os.path.join(T, 'android', 'attrs-res', 'values')
    os.makedirs(values, exist_ok=True)
    with open(os.path.join(values, 'attrs.xml'), 'w') as o:
        o.write('<resources>\n' + ''.join('  <attr name="android_%s" format="float|reference|color|dimension|boolean|integer|string|enum"/>\n' % a for a in sorted(new_attrs)) + '</resources>\n')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', FRAMEWORK,
           '-J', rdir, '-F', os.path.join(T, 'android', 'resources.ap_')]
    for d in res_dirs + [os.path.dirname(values)]:
        cmd += ['-S', d]
    cmd += ['-A', merged_assets()]
    return subprocess.run(cmd, capture_output=True, text=True)


PLACEHOLDERS = os.path.join(T, 'placeholders')


def placeholders():
    shutil.rmtree(PLACEHOLDERS, ignore_errors=True)
    lst = os.path.join(ROOT, 'tools', 'placeholders.txt')
    if not os.path.exists(lst):
        return
    for line in open(lst, encoding='utf-8'):
        if not line.strip() or line.startswith('#'):
            continue
        path, data = line.split()
        out = os.path.join(PLACEHOLDERS, path)
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, 'wb') as o:
            o.write(base64.b64decode(data))


def merged_assets():
    out = os.path.join(T, 'android', 'assets')
    if not os.path.isdir(out):
        for src in (os.path.join(ROOT, 'src', 'main', 'assets'), os.path.join(PLACEHOLDERS, 'src', 'main', 'assets')):
            if os.path.isdir(src):
                shutil.copytree(src, out, dirs_exist_ok=True)
        os.makedirs(out, exist_ok=True)
    return out


def resources(all_names):
    manifest = merged_manifest(all_names)
    app_res = os.path.join(ROOT, 'src', 'main', 'res')
    new_attrs = set()
    for _ in range(8):
        res_dirs = [d for d in (app_res, os.path.join(PLACEHOLDERS, 'src', 'main', 'res')) if os.path.isdir(d)] + [d for d in (fixed_res(n, new_attrs) for n in all_names) if d]
        r = run_aapt(manifest, res_dirs, new_attrs)
        if r.returncode == 0:
            break
        missing = set(re.findall(r"No resource identifier found for attribute '([^']+)' in package 'android'", r.stderr))
        missing |= set(re.findall(r"unable to find attribute android:(\w+)", r.stderr))
        if not missing - new_attrs:
            sys.stderr.write(r.stderr)
            sys.exit('aapt failed')
        new_attrs |= missing
    r_java = os.path.join(T, 'generated-sources', 'r', *APP_PACKAGE.split('.'), 'R.java')
    ids = {}
    text = open(r_java, encoding='utf-8').read()
    for m in re.finditer(r'public static final class (\w+) \{(.*?)\n    \}', text, re.S):
        for f in re.finditer(r'public static final int(?:\[\])? (\w+)\s*=\s*(\{.*?\}|[^;]+);', m.group(2), re.S):
            ids[(m.group(1), f.group(1))] = f.group(2)
    written = {APP_PACKAGE}
    for name in all_names:
        x = unpack(name)
        rtxt, man = os.path.join(x, 'R.txt'), os.path.join(x, 'AndroidManifest.xml')
        if not (os.path.exists(rtxt) and os.path.exists(man)):
            continue
        pkg = re.search(r'package="([^"]+)"', open(man, encoding='utf-8').read()).group(1)
        if pkg in written:
            continue
        written.add(pkg)
        by_cls = {}
        for line in open(rtxt, encoding='utf-8'):
            parts = line.split()
            if len(parts) < 3:
                continue
            kind, c, n = parts[0], parts[1], parts[2]
            v = ids.get((c, n))
            if v is None:
                continue
            by_cls.setdefault(c, []).append('    public static final %s %s = %s;' % ('int[]' if kind == 'int[]' else 'int', n, v))
        out = os.path.join(T, 'generated-sources', 'r', *pkg.split('.'), 'R.java')
        os.makedirs(os.path.dirname(out), exist_ok=True)
        with open(out, 'w', encoding='utf-8') as o:
            o.write('package %s;\npublic final class R {\n' % pkg)
            for c, fields in sorted(by_cls.items()):
                o.write('  public static final class %s {\n%s\n  }\n' % (c, '\n'.join(fields)))
            o.write('}\n')
    props = os.path.join(T, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
    os.makedirs(os.path.dirname(props), exist_ok=True)
    assets = merged_assets()
    with open(props, 'w') as o:
        o.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=%s\n' % (
            manifest, os.path.join(T, 'android', 'resources.ap_'), assets, APP_PACKAGE))


def sources():
    src = os.path.join(ROOT, 'src', 'main', 'java')
    out = os.path.join(T, 'sources', 'main')
    excluded = set()
    lst = os.path.join(ROOT, 'tools', 'excluded-sources.txt')
    if os.path.exists(lst):
        for line in open(lst, encoding='utf-8'):
            line = line.split('#', 1)[0].strip()
            if line:
                excluded.add(line)
    shutil.rmtree(out, ignore_errors=True)
    for dirpath, _, files in os.walk(src):
        for f in files:
            s = os.path.join(dirpath, f)
            rel = os.path.relpath(s, src)
            if rel in excluded:
                continue
            d = os.path.join(out, rel)
            os.makedirs(os.path.dirname(d), exist_ok=True)
            os.symlink(s, d)


if __name__ == '__main__':
    main_names = set(aars('main'))
    all_names = aars('all')
    classes(main_names, all_names)
    placeholders()
    shutil.rmtree(os.path.join(T, 'android', 'assets'), ignore_errors=True)
    resources(all_names)
    sources()
